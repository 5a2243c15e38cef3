/*
 * Simulates a card's native command set in memory, with its own cryptography, so library code can
 * be tested against it. transceive sends class 0x00 APDUs to isoFileCommand and unwraps 0x90 APDUs
 * into native commands. answer joins chained request frames, hands out queued answer frames,
 * routes the second authentication frame to authStep2 and everything else to execute. Commands
 * check rights with need or access, read parameters through in and secure answers through out; a
 * refusal is thrown as Status, answered as one status byte, and ends the session. The selected
 * application, session mode, keys, chained IV and EV2 counter are shared state, so in and out must
 * run in request order.
 */
package com.ralvelor.nfclib.sim;

import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.interfaces.IReader;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Test helper: a simulated MIFARE DESFire EV1 (or EV2) card of 4 KB behind the library's
 * {@link IReader}. It keeps its PICC, applications, keys and files (standard, backup, value,
 * linear and cyclic record, with commit and abort) and answers native frames, frames wrapped in
 * ISO 7816 (CLA 0x90) and the ISO 7816-4 file commands (select, read and update binary) itself.
 * Authentication (legacy 0x0A, ISO 0x1A, AES 0xAA, EV2 First/NonFirst 0x71/0x77) and the secure
 * messaging that follows are real: legacy sessions use the send/receive DES modes, 4-byte MACs and
 * CRC16; ISO and AES sessions one chained IV over CMACs and CBC with CRC32; EV2 sessions command
 * counter, transaction ID, odd-byte truncated MACs and counter-derived IVs. Errors answer the
 * datasheet status and drop the authentication. Frames of 60 bytes (native) or with Lc 54 (ISO)
 * announce a continuation, as the library chains them. In an EV2 session every command but
 * select and authenticate carries a MAC. Create library objects over it with
 * {@code com.ralvelor.nfclib.desfire.DesfireOverSim}.
 */
public class SimulatedDesfireCard implements IReader {

    /**
     * Status bytes: the first byte of a native answer, or the second byte after 0x91 in a wrapped
     * one. Status 0x0E, answered by createFile, has no constant.
     */
    static final int OK = 0x00, ILLEGAL_COMMAND = 0x1C, INTEGRITY = 0x1E, NO_SUCH_KEY = 0x40, LENGTH = 0x7E,
            PERMISSION = 0x9D, PARAMETER = 0x9E, APP_NOT_FOUND = 0xA0, AUTH = 0xAE, MORE = 0xAF,
            BOUNDARY = 0xBE, DUPLICATE = 0xDE, FILE_NOT_FOUND = 0xF0;
    /**
     * Session modes: authStep2 sets LEGACY for 0x0A, ISO for 0x1A, AES for 0xAA and EV2 for
     * 0x71/0x77; endSession returns to NONE.
     */
    private static final int NONE = 0, LEGACY = 1, ISO = 2, AES = 3, EV2 = 4;
    /**
     * Communication modes, matching the low two bits that a file keeps in comm.
     */
    private static final int PLAIN = 0, MAC = 1, FULL = 3;
    /**
     * Key type bits, the top two bits of a key settings byte; GetKeySettings ORs them with the key
     * count.
     */
    private static final int DES_KEYS = 0x00, TDES3_KEYS = 0x40, AES_KEYS = 0x80;

    /** A status to answer instead of data. */
    private static final class Status extends RuntimeException {
        final int code;

        Status(int code) {
            // No message, cause, suppression or stack trace: Status is thrown as ordinary control
            // flow and caught in answer and isoFileCommand, so throwing it costs little.
            super(null, null, false, false);
            this.code = code;
        }
    }

    /**
     * One application, or the PICC with aid 0. Keys are 24 bytes for the TDES3 key type and 16
     * otherwise; versions is read only for AES keys, and other key types derive their version from
     * the key bits.
     */
    private static final class App {
        final int aid;
        int settings;
        int keyType;
        final byte[][] keys;
        final int[] versions;
        /**
         * Files by file number; the TreeMap keeps file ID listings in ascending order.
         */
        final TreeMap<Integer, DFile> files = new TreeMap<>();
        /**
         * Set only when the create command has the flag 0x20 in its key byte; otherwise null, so
         * ISO select and GetDFNames skip the application.
         */
        byte[] isoFid;
        byte[] dfName;

        App(int aid, int settings, int keyType, int keyCount) {
            this.aid = aid;
            this.settings = settings;
            this.keyType = keyType;
            keys = new byte[keyCount][];
            versions = new int[keyCount];
            for (int i = 0; i < keyCount; i++) {
                keys[i] = new byte[keyType == TDES3_KEYS ? 24 : 16];
            }
        }
    }

    /**
     * type is 0 standard, 1 backup, 2 value, 3 linear record, 4 cyclic record, as createFile sets
     * it. For a standard file, pending is the same array as data, so writes show at once; for a
     * backup file, pending is a copy that only commit copies into data. Value and record files
     * likewise keep pendingValue and pendingRecords until commit or abort.
     */
    private static final class DFile {
        int type, comm, b1, b2, lower, upper, flags, value, pendingValue, recordSize, maxRecords;
        byte[] isoFid, data, pending;
        List<byte[]> records = new ArrayList<>(), pendingRecords = new ArrayList<>();
        byte[] newRecord;

        /**
         * b2 holds read (high nibble) and write (low), b1 read-write (high) and change (low). 0x0E
         * grants access without authentication; any other value names the key the session must
         * use.
         */
        int read() { return (b2 >> 4) & 0x0F; }
        int write() { return b2 & 0x0F; }
        int readWrite() { return (b1 >> 4) & 0x0F; }
        int change() { return b1 & 0x0F; }
    }

    /**
     * With ev2 set, GetVersion reports another fourth byte, 0x71 and 0x77 are accepted, and
     * execute maps four command codes.
     */
    private final boolean ev2;
    private final byte[] uid = {0x04, 0x5A, 0x3C, 0x12, (byte) 0x8B, 0x60, (byte) 0x80};
    private final SecureRandom random = new SecureRandom();
    private final ProtocolDetails details = new ProtocolDetails();
    private final App picc = new App(0, 0x0F, DES_KEYS, 1);
    private final TreeMap<Integer, App> apps = new TreeMap<>();
    private boolean connected;
    private long timeout = 500;
    /**
     * Starts at 4096 and drops by each file's size rounded to 32 bytes; only 0xFC sets it back.
     */
    private int freeMemory = 4096;

    /**
     * currentEf is used only by ISO read and update binary when no short file ID is given.
     */
    private App selected = picc;
    private DFile currentEf;
    /**
     * authKey is -1 outside a session, so authWith never matches then.
     */
    private int mode = NONE, authKey = -1;
    /** Session key (EV2: encryption key), EV2 MAC key, session IV, EV2 transaction ID. */
    private byte[] sessionKey, macKey, iv, ti;
    /** Random numbers of the last authentication, RndA as the card received it. */
    private byte[] rndA, rndB;
    /**
     * EV2 command counter: zeroed by 0x71, kept by 0x77, and incremented in out once per secured
     * answer, before the answer's MAC and IV are computed.
     */
    private int counter;
    /**
     * Holds {command code, key number} between the two authentication frames; any command other
     * than AF clears it.
     */
    private int[] pendingAuth;
    private byte[] authKeyBytes;
    /**
     * Request frames collected while the reader chains a command; null when no chain is open.
     */
    private ByteArrayOutputStream pendingCommand;
    /**
     * Answer frames still to be handed out, one per AF.
     */
    private final List<byte[]> pendingFrames = new ArrayList<>();
    private boolean corruptNext, dropNext;

    public SimulatedDesfireCard(boolean ev2) {
        this.ev2 = ev2;
        details.uid = uid.clone();
        details.atqa = new byte[] {0x44, 0x03};
        details.sak = 0x20;
        details.historicalBytes = new byte[] {(byte) 0x80};
        details.maxTransceiveLength = 253;
    }

    /** The 7-byte UID of the card. */
    public byte[] uid() {
        return uid.clone();
    }

    /** RndA, RndB, session (EV2: encryption) key and EV2 MAC key of the last authentication. */
    public byte[][] lastAuthentication() {
        // Returns the simulator's own arrays; entries are null before the first authentication,
        // and macKey stays null outside EV2.
        return new byte[][] {rndA, rndB, sessionKey, macKey};
    }

    /** Flips a bit in the MAC (or cryptogram) of the next secured answer. */
    public void corruptNextMac() {
        // Both flags are used once by out inside a session and then cleared; outside a session out
        // returns before looking at them.
        corruptNext = true;
    }

    /** Leaves the MAC off the next secured answer, as a frame cut short would. */
    public void dropNextMac() {
        dropNext = true;
    }

    @Override
    public void close() {
        connected = false;
    }

    /** A new activation: PICC level, no authentication, nothing pending. */
    @Override
    public void connect() {
        connected = true;
        // A new activation ends any session and forgets chained frames; pending file changes are
        // not aborted here.
        endSession();
        selected = picc;
        pendingFrames.clear();
        pendingCommand = null;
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
        this.timeout = timeout;
    }

    @Override
    public ProtocolDetails getProtocolDetails() {
        return details;
    }

    @Override
    public byte[] transceive(byte[] frame) {
        if (!connected) {
            throw new NxpNfcLibException("Tag was lost.");
        }
        // Class 0x00 goes to the ISO file commands, which take no part in chaining or secure
        // messaging.
        if (frame[0] == 0x00) {
            return isoFileCommand(frame);
        }
        boolean wrapped = frame[0] == (byte) 0x90;
        byte[] command = frame;
        // A native frame of exactly 60 bytes means the command continues in an AF frame.
        boolean more = frame.length == 60;
        if (wrapped) {
            // In a wrapped APDU, INS is the native code, Lc is at index 4 and data starts at index
            // 5; for example 90 AF 00 00 02 11 22 00 becomes AF 11 22. A continuation is a 60-byte
            // APDU whose Lc is 54 (5 header bytes, 54 data bytes, Le).
            byte[] data = frame.length > 5 ? Arrays.copyOfRange(frame, 5, 5 + (frame[4] & 0xFF)) : new byte[0];
            command = cat(new byte[] {frame[1]}, data);
            more = frame.length == 60 && frame[4] == 54;
        }
        byte[] answer = answer(command, more);
        // Converts back to ISO form: data, then 0x91 and the native status.
        return wrapped ? cat(Arrays.copyOfRange(answer, 1, answer.length), new byte[] {(byte) 0x91, answer[0]})
                : answer;
    }

    /** Native answer: status byte, then data. */
    private byte[] answer(byte[] command, boolean more) {
        int code = command[0] & 0xFF;
        // An AF while answer frames are waiting returns the next frame and ignores its data; any
        // other command drops the waiting frames.
        if (code == MORE && !pendingFrames.isEmpty()) {
            return pendingFrames.remove(0);
        }
        pendingFrames.clear();
        // An AF continuing a chain appends its data; the command runs only once a frame arrives
        // that is not flagged as continuing.
        if (code == MORE && pendingCommand != null) {
            pendingCommand.write(command, 1, command.length - 1);
            if (more) {
                return new byte[] {(byte) MORE};
            }
            command = pendingCommand.toByteArray();
            pendingCommand = null;
        } else if (more) {
            // First frame of a chain, command byte included, answered with AF until the rest
            // arrives.
            pendingCommand = new ByteArrayOutputStream();
            pendingCommand.write(command, 0, command.length);
            return new byte[] {(byte) MORE};
        } else {
            pendingCommand = null;
        }
        try {
            // authStep1 sets replyStatus to MORE; every other command leaves it OK.
            replyStatus = OK;
            // The token after authStep1 arrives as an AF while pendingAuth is set.
            if (command[0] == (byte) MORE && pendingAuth != null) {
                return cat(new byte[] {OK}, authStep2(Arrays.copyOfRange(command, 1, command.length)));
            }
            pendingAuth = null;
            byte[] data = execute(command[0], Arrays.copyOfRange(command, 1, command.length));
            // The first authentication answer goes back as one AF frame; other answers are split
            // by frames, with OK on the last frame.
            return replyStatus == MORE ? cat(new byte[] {(byte) MORE}, data) : frames(command[0], data);
        } catch (Status s) {
            // Every error answer ends authentication, including a half-done handshake.
            endSession();
            pendingAuth = null;
            return new byte[] {(byte) s.code};
        }
    }

    /** Splits an answer into frames (GetVersion 7/7/rest, GetDFNames one application each). */
    private byte[] frames(byte cmd, byte[] data) {
        // GetVersion is cut after 7 and 14, so its 28 bytes go out as 7, 7 and 14; GetDFNames is
        // cut after each entry of 5 plus name bytes; others every 59 bytes, so 130 bytes give 59,
        // 59 and 12. Cuts at or past the end are removed, so the last frame is empty only for
        // empty data.
        List<Integer> cuts = new ArrayList<>();
        if (cmd == 0x60) {
            cuts.add(7);
            cuts.add(14);
        } else if (cmd == 0x6D) {
            int at = 0;
            for (App app : apps.values()) {
                if (app.dfName != null) {
                    at += 5 + app.dfName.length;
                    cuts.add(at);
                }
            }
        } else {
            for (int at = 59; at < data.length; at += 59) {
                cuts.add(at);
            }
        }
        cuts.removeIf(c -> c >= data.length);
        int start = 0;
        for (int cut : cuts) {
            pendingFrames.add(cat(new byte[] {(byte) MORE}, Arrays.copyOfRange(data, start, cut)));
            start = cut;
        }
        pendingFrames.add(cat(new byte[] {OK}, Arrays.copyOfRange(data, start, data.length)));
        return pendingFrames.remove(0);
    }

    private byte[] execute(byte cmd, byte[] body) {
        int code = cmd & 0xFF;
        // An ev2 card runs 0xAD, 0x8D, 0xAB and 0x8B as 0xBD, 0x3D, 0xBB and 0x3B; cmd keeps the
        // code as sent, so CRCs and MACs still cover it.
        if (ev2 && (code == 0xAD || code == 0x8D || code == 0xAB || code == 0x8B)) {
            code = code == 0xAD ? 0xBD : code == 0x8D ? 0x3D : code == 0xAB ? 0xBB : 0x3B;
        }
        switch (code) {
        case 0x0A:
        case 0x1A:
        case 0xAA:
        case 0x71:
        case 0x77:
            return authStep1(code, body);
        case 0x5A:
            return select(body);
        case 0x3D:
            return writeData(cmd, body);
        case 0x3B:
            return writeRecord(cmd, body);
        case 0x0C:
        case 0xDC:
        case 0x1C:
            return valueOperation(cmd, code, body);
        case 0x54:
            // Changing key settings needs a master-key session and settings bit 0x08; the new
            // settings byte always arrives enciphered.
            need(authWith(0) && (selected.settings & 0x08) != 0);
            selected.settings = in(cmd, body, 0, FULL, 1)[0] & 0xFF;
            return out(new byte[0], PLAIN);
        // Changing file settings is guarded by the change nibble; the three bytes after the file
        // number (comm, b1, b2) are read in PLAIN when change is free, otherwise in the file's
        // current mode.
        case 0x5F: {
            DFile f = file(body[0]);
            int comm = access(f, f.change());
            byte[] p = in(cmd, body, 1, comm, 3);
            f.comm = p[1] & 0x03;
            f.b1 = p[2] & 0xFF;
            f.b2 = p[3] & 0xFF;
            return out(new byte[0], PLAIN);
        }
        case 0xC4:
            return changeKey(cmd, body);
        default:
            // For the remaining commands, plainLength -1 skips any CRC. In ISO and AES sessions in
            // still advances the IV over the command, and in EV2 it checks the MAC; the answer is
            // secured in the mode simpleCommand leaves in respComm.
            return out(simpleCommand(code, in(cmd, body, 0, PLAIN, -1)), respComm);
        }
    }

    private int respComm, replyStatus;

    /** Commands without protected request data; returns the plain answer, respComm its mode. */
    private byte[] simpleCommand(int code, byte[] p) {
        respComm = PLAIN;
        switch (code) {
        case 0x60:
            // The same seven bytes serve as both hardware and software version; only their fourth
            // byte depends on ev2.
            byte[] hw = {0x04, 0x01, 0x01, (byte) (ev2 ? 0x12 : 0x01), 0x00, 0x18, 0x05};
            return cat(hw, hw, uid, new byte[] {(byte) 0xBA, 0x7C, 0x00, 0x00, 0x00, 0x10, 0x19});
        case 0x6E:
            // Free memory as three little-endian bytes; 4096 gives 00 10 00.
            return le(freeMemory, 3);
        case 0x51:
            // The UID is given only inside a session and is always answered enciphered.
            need(mode != NONE);
            respComm = FULL;
            return uid.clone();
        case 0x45:
            need((selected.settings & 0x02) != 0 || authWith(0));
            // Settings byte, then key count ORed with key type: an AES application with 3 keys
            // answers 0x83 as its second byte.
            return new byte[] {(byte) selected.settings, (byte) (selected.keys.length | selected.keyType)};
        case 0x64: {
            int k = p[0] & 0x0F;
            if (k >= selected.keys.length) {
                throw new Status(NO_SUCH_KEY);
            }
            return new byte[] {(byte) keyVersion(selected, k)};
        }
        case 0x6A:
        case 0x6D: {
            // Both lists need the PICC selected and either settings bit 0x02 or the master key.
            // 0x6A gives 3-byte AIDs; 0x6D gives AID, ISO file ID and DF name for applications
            // that have them.
            need(selected == picc && ((picc.settings & 0x02) != 0 || authWith(0)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (App app : apps.values()) {
                if (code == 0x6A) {
                    out.write(le(app.aid, 3), 0, 3);
                } else if (app.dfName != null) {
                    byte[] entry = cat(le(app.aid, 3), app.isoFid, app.dfName);
                    out.write(entry, 0, entry.length);
                }
            }
            return out.toByteArray();
        }
        case 0xCA:
            return createApplication(p);
        case 0xDA: {
            int aid = (int) num(p, 0, 3);
            App app = apps.get(aid);
            if (app == null) {
                throw new Status(APP_NOT_FOUND);
            }
            // Deleting is allowed from the PICC or from inside the application, with key 0.
            // Deleting the selected application falls back to the PICC and ends the session; its
            // files' memory is not added back to freeMemory.
            need(authWith(0) && (selected == picc || selected == app));
            apps.remove(aid);
            if (selected == app) {
                selected = picc;
                endSession();
            }
            return new byte[0];
        }
        case 0xFC:
            need(selected == picc && authWith(0));
            apps.clear();
            freeMemory = 4096;
            return new byte[0];
        case 0x6F:
        case 0x61: {
            // 0x6F lists file numbers; 0x61 lists the ISO file IDs of the files that have one.
            need(selected != picc && ((selected.settings & 0x02) != 0 || authWith(0)));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (java.util.Map.Entry<Integer, DFile> e : selected.files.entrySet()) {
                byte[] id = code == 0x6F ? new byte[] {e.getKey().byteValue()} : e.getValue().isoFid;
                if (id != null) {
                    out.write(id, 0, id.length);
                }
            }
            return out.toByteArray();
        }
        case 0xF5: {
            need((selected.settings & 0x02) != 0 || authWith(0));
            DFile f = file(p[0]);
            byte[] head = {(byte) f.type, (byte) f.comm, (byte) f.b1, (byte) f.b2};
            // Data files report their size; value files report lower and upper limit, a limited
            // credit value of 0 and the flags; record files report record size, maximum and
            // current count.
            if (f.type <= 1) {
                return cat(head, le(f.data.length, 3));
            }
            if (f.type == 2) {
                return cat(head, le(f.lower, 4), le(f.upper, 4), le(0, 4), new byte[] {(byte) f.flags});
            }
            return cat(head, le(f.recordSize, 3), le(f.maxRecords, 3), le(f.records.size(), 3));
        }
        case 0xCD:
        case 0xCB:
        case 0xCC:
        case 0xC1:
        case 0xC0:
            return createFile(code, p);
        case 0xDF:
            need(selected != picc && ((selected.settings & 0x04) != 0 || authWith(0)));
            if (selected.files.remove(p[0] & 0xFF) == null) {
                throw new Status(FILE_NOT_FOUND);
            }
            return new byte[0];
        case 0xBD: {
            DFile f = file(p[0]);
            respComm = access(f, f.read(), f.readWrite());
            if (f.type > 1) {
                throw new Status(BOUNDARY);
            }
            // Offset and length are 3 bytes little-endian; length 0 reads to the end, so a 32-byte
            // file at offset 10 gives 22 bytes. Reads come from data, so an uncommitted backup
            // write is not visible.
            int offset = (int) num(p, 1, 3), length = (int) num(p, 4, 3);
            length = length == 0 ? f.data.length - offset : length;
            if (offset + length > f.data.length) {
                throw new Status(BOUNDARY);
            }
            return Arrays.copyOfRange(f.data, offset, offset + length);
        }
        case 0x6C: {
            DFile f = file(p[0]);
            respComm = access(f, f.read(), f.write(), f.readWrite());
            // Returns the committed value only; credits and debits show after 0xC7.
            return le(f.value, 4);
        }
        case 0xBB: {
            DFile f = file(p[0]);
            respComm = access(f, f.read(), f.readWrite());
            // The offset counts back from the newest committed record, and count 0 means all
            // records up to it: with 5 records, offset 1 and count 0 give newest index 3 and
            // records 0 to 3 in order.
            int newest = f.records.size() - 1 - (int) num(p, 1, 3), count = (int) num(p, 4, 3);
            count = count == 0 ? newest + 1 : count;
            if (f.type < 3 || newest < 0 || count > newest + 1) {
                throw new Status(BOUNDARY);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = newest - count + 1; i <= newest; i++) {
                out.write(f.records.get(i), 0, f.recordSize);
            }
            return out.toByteArray();
        }
        case 0xEB: {
            DFile f = file(p[0]);
            access(f, f.readWrite());
            // Clears only the pending copy; the records are removed at 0xC7 and stay after 0xA7.
            f.pendingRecords.clear();
            f.newRecord = null;
            return new byte[0];
        }
        case 0xC7:
        case 0xA7:
            // 0xC7 commits and 0xA7 aborts, for every file of the selected application. Backup
            // data, value and records each copy between committed and pending state. At commit a
            // new record is appended and the oldest dropped past maxRecords; writeRecord refuses a
            // full linear file, so only cyclic files lose records here.
            for (DFile f : selected.files.values()) {
                boolean commit = code == 0xC7;
                if (f.type == 1) {
                    f.pending = commit ? f.pending : f.data.clone();
                    f.data = commit ? f.pending.clone() : f.data;
                }
                f.value = commit ? f.pendingValue : f.value;
                f.pendingValue = f.value;
                if (commit && f.newRecord != null) {
                    f.pendingRecords.add(f.newRecord);
                    if (f.pendingRecords.size() > f.maxRecords) {
                        f.pendingRecords.remove(0);
                    }
                }
                f.newRecord = null;
                f.records = commit ? new ArrayList<>(f.pendingRecords) : f.records;
                f.pendingRecords = new ArrayList<>(f.records);
            }
            return new byte[0];
        default:
            throw new Status(ILLEGAL_COMMAND);
        }
    }

    private byte[] select(byte[] body) {
        int aid = (int) num(body, 0, 3);
        // AID 0 selects the PICC. Changes pending in the application being left are aborted, and
        // any session ends.
        App app = aid == 0 ? picc : apps.get(aid);
        if (app == null) {
            throw new Status(APP_NOT_FOUND);
        }
        abort();
        selected = app;
        currentEf = null;
        endSession();
        return new byte[0];
    }

    private byte[] createApplication(byte[] p) {
        // Needs the PICC selected and either settings bit 0x04 or the master key. Layout: AID (3
        // bytes), settings, key byte (count in the low nibble, type in bits 0xC0, ISO flag 0x20),
        // then ISO file ID (2 bytes) and DF name.
        need(selected == picc && ((picc.settings & 0x04) != 0 || authWith(0)));
        int aid = (int) num(p, 0, 3), keys = p[4] & 0x0F;
        if (apps.containsKey(aid) || aid == 0) {
            throw new Status(DUPLICATE);
        }
        // Between 1 and 14 keys.
        if (keys > 14 || keys == 0) {
            throw new Status(PARAMETER);
        }
        App app = new App(aid, p[3] & 0xFF, p[4] & 0xC0, keys);
        if ((p[4] & 0x20) != 0) {
            app.isoFid = Arrays.copyOfRange(p, 5, 7);
            app.dfName = Arrays.copyOfRange(p, 7, p.length);
        }
        apps.put(aid, app);
        return new byte[0];
    }

    private byte[] createFile(int code, byte[] p) {
        need(selected != picc && ((selected.settings & 0x04) != 0 || authWith(0)));
        // base is the parameter length without an ISO file ID (7 for data files, 17 for value, 10
        // for record); two bytes more means the ID sits at indices 1 and 2 and the settings start
        // at 3.
        int base = code == 0xCC ? 17 : code == 0xCD || code == 0xCB ? 7 : 10;
        int at = p.length == base + 2 ? 3 : 1;
        if (selected.files.containsKey(p[0] & 0xFF)) {
            throw new Status(DUPLICATE);
        }
        DFile f = new DFile();
        f.type = code == 0xCD ? 0 : code == 0xCB ? 1 : code == 0xCC ? 2 : code == 0xC1 ? 3 : 4;
        f.isoFid = at == 3 ? Arrays.copyOfRange(p, 1, 3) : null;
        f.comm = p[at] & 0x03;
        f.b1 = p[at + 1] & 0xFF;
        f.b2 = p[at + 2] & 0xFF;
        // Value files take 32 bytes.
        int size = 32;
        if (f.type <= 1) {
            size = (int) num(p, at + 3, 3);
            f.data = new byte[size];
            f.pending = f.type == 1 ? f.data.clone() : f.data;
        } else if (f.type == 2) {
            f.lower = (int) num(p, at + 3, 4);
            f.upper = (int) num(p, at + 7, 4);
            f.value = f.pendingValue = (int) num(p, at + 11, 4);
            f.flags = p[at + 15];
        } else {
            f.recordSize = (int) num(p, at + 3, 3);
            f.maxRecords = (int) num(p, at + 6, 3);
            size = f.recordSize * f.maxRecords;
        }
        // Rounded up to 32, so a 40-byte file takes 64; if that exceeds free memory the answer is
        // status 0x0E and nothing is created.
        size = (size + 31) / 32 * 32;
        if (size > freeMemory) {
            throw new Status(0x0E);
        }
        freeMemory -= size;
        selected.files.put(p[0] & 0xFF, f);
        return new byte[0];
    }

    private byte[] writeData(byte cmd, byte[] body) {
        DFile f = file(body[0]);
        int offset = (int) num(body, 1, 3), length = (int) num(body, 4, 3);
        // The header is file number, offset and length (7 plain bytes); length also serves as the
        // plain data length for the CRC check.
        byte[] p = in(cmd, body, 7, access(f, f.write(), f.readWrite()), length);
        if (p.length < 7 + length) {
            throw new Status(LENGTH);
        }
        // Checked against pending, which has the same length as data.
        if (f.type > 1 || offset + length > f.pending.length) {
            throw new Status(BOUNDARY);
        }
        System.arraycopy(p, 7, f.pending, offset, length);
        // Keeps data and pending the same array for a standard file; a backup file keeps the write
        // in pending until commit.
        if (f.type == 0) {
            f.data = f.pending;
        }
        return out(new byte[0], PLAIN);
    }

    private byte[] writeRecord(byte cmd, byte[] body) {
        DFile f = file(body[0]);
        int offset = (int) num(body, 1, 3), length = (int) num(body, 4, 3);
        byte[] p = in(cmd, body, 7, access(f, f.write(), f.readWrite()), length);
        if (p.length < 7 + length) {
            throw new Status(LENGTH);
        }
        // A linear file with no room and no record already opened in this transaction is refused;
        // a record may be filled piecewise before commit.
        if (f.type < 3 || offset + length > f.recordSize
                || (f.type == 3 && f.newRecord == null && f.pendingRecords.size() >= f.maxRecords)) {
            throw new Status(BOUNDARY);
        }
        f.newRecord = f.newRecord == null ? new byte[f.recordSize] : f.newRecord;
        System.arraycopy(p, 7, f.newRecord, offset, length);
        return out(new byte[0], PLAIN);
    }

    private byte[] valueOperation(byte cmd, int code, byte[] body) {
        DFile f = file(body[0]);
        // 0x0C needs the read-write right, 0xDC any of read, write or read-write, and 0x1C write
        // or read-write; the amount is 4 little-endian bytes after the file number.
        int comm = code == 0x0C ? access(f, f.readWrite()) : code == 0xDC
                ? access(f, f.read(), f.write(), f.readWrite()) : access(f, f.write(), f.readWrite());
        int amount = (int) num(in(cmd, body, 1, comm, 4), 1, 4);
        // An amount with the top bit set reads as negative and is refused; 0x1C also needs flag
        // bit 1.
        if (f.type != 2 || amount < 0 || (code == 0x1C && (f.flags & 1) == 0)) {
            throw new Status(code == 0x1C ? PERMISSION : PARAMETER);
        }
        // Computed in long so the bound check sees the real sum: pending 50, lower 0 and a debit
        // of 60 give -10 and BOUNDARY.
        long result = (long) f.pendingValue + (code == 0xDC ? -amount : amount);
        if (result > f.upper || result < f.lower) {
            throw new Status(BOUNDARY);
        }
        f.pendingValue = (int) result;
        return out(new byte[0], PLAIN);
    }

    private byte[] changeKey(byte cmd, byte[] body) {
        // Uses the key number's low nibble; for the PICC, the top two bits give the new key type.
        int k = body[0] & 0x0F;
        App app = selected;
        if (k >= app.keys.length) {
            throw new Status(NO_SUCH_KEY);
        }
        // Key 0 and PICC keys need the master key and settings bit 0x01. Other keys follow the
        // settings' high nibble: 0x0E means the key being changed, 0x0F nobody, and any other
        // value that key.
        int rule = (app.settings >> 4) & 0x0F;
        boolean allowed = k == 0 || app == picc ? authWith(0) && (app.settings & 0x01) != 0
                : rule == 0x0E ? authWith(k) : rule != 0x0F && authWith(rule);
        need(allowed);
        int newType = app == picc ? body[0] & 0xC0 : app.keyType;
        int keyLength = newType == TDES3_KEYS ? 24 : 16;
        // When the session's own key changes, the cryptogram carries the new key; for another key
        // it carries new XOR old, with a second CRC over the new key.
        boolean same = k == authKey;
        boolean version = newType == AES_KEYS;
        byte[] p = in(cmd, body, 1, FULL, -1);
        int crcLength = mode == LEGACY ? 2 : 4;
        // AES keys carry a version byte after the key.
        byte[] keyPart = Arrays.copyOfRange(p, 1, 1 + keyLength + (version ? 1 : 0));
        byte[] newKey = Arrays.copyOf(keyPart, keyLength);
        if (!same) {
            byte[] old = app.keys[k];
            for (int i = 0; i < keyLength; i++) {
                // The old key repeats when shorter, as with a 16-byte key under a new 24-byte PICC
                // key.
                newKey[i] ^= old[i % old.length];
            }
        }
        int at = 1 + keyPart.length;
        // The first CRC is CRC16 of the key part in legacy sessions and CRC32 over code, key
        // number and key part otherwise; EV2 skips this one but still checks the second CRC.
        boolean valid = mode == EV2 || Arrays.equals(Arrays.copyOfRange(p, at, at + crcLength),
                mode == LEGACY ? le(crc16(keyPart), 2) : le(crc32(cat(new byte[] {cmd, body[0]}, keyPart)), 4));
        at += mode == EV2 ? 0 : crcLength;
        if (!same) {
            valid &= Arrays.equals(Arrays.copyOfRange(p, at, at + crcLength),
                    mode == LEGACY ? le(crc16(newKey), 2) : le(crc32(newKey), 4));
        }
        if (!valid) {
            throw new Status(INTEGRITY);
        }
        app.keys[k] = newKey;
        // Non-AES keys store version 0 here; keyVersion reads their version from the key bits.
        app.versions[k] = version ? keyPart[keyLength] & 0xFF : 0;
        if (app == picc) {
            app.keyType = newType;
        }
        // Changing the key in use ends the session.
        if (same) {
            endSession();
        }
        return out(new byte[0], PLAIN);
    }

    private int keyVersion(App app, int k) {
        // For non-AES keys the version is the low bits of the first 8 key bytes, most significant
        // first: low bits 1,0,0,0,0,0,0,1 give 0x81.
        if (app.keyType == AES_KEYS) {
            return app.versions[k];
        }
        int v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 1) | (app.keys[k][i] & 1);
        }
        return v;
    }

    // ---- authentication

    private byte[] authStep1(int code, byte[] body) {
        // ev2Session is read before endSession because 0x77 needs an EV2 session already running.
        boolean ev2Code = code == 0x71 || code == 0x77, ev2Session = mode == EV2;
        abort();
        endSession();
        int k = body[0] & 0x0F;
        if (k >= selected.keys.length) {
            throw new Status(NO_SUCH_KEY);
        }
        if (ev2Code && !ev2) {
            throw new Status(ILLEGAL_COMMAND);
        }
        int type = selected.keyType;
        boolean aesKey = type == AES_KEYS;
        // 0x0A needs DES keys, 0x1A any non-AES keys, and 0xAA and the EV2 codes AES keys.
        if ((code == 0x0A && type != DES_KEYS) || (code == 0x1A && aesKey)
                || ((code == 0xAA || ev2Code) && !aesKey) || (code == 0x77 && !ev2Session)) {
            throw new Status(AUTH);
        }
        authKeyBytes = selected.keys[k];
        // RndB is 8 bytes for DES keys and 16 for TDES3 and AES.
        rndB = new byte[type == DES_KEYS ? 8 : 16];
        random.nextBytes(rndB);
        pendingAuth = new int[] {code, k};
        // Fresh zero IV; cbc updates it in place, so authStep2 decrypts the token chained after
        // E(RndB). EV2 codes use a separate zero IV instead.
        iv = new byte[aesKey ? 16 : 8];
        replyStatus = MORE;
        return cbc(aesKey, true, authKeyBytes, ev2Code ? new byte[16] : iv, rndB);
    }

    private byte[] authStep2(byte[] token) {
        int code = pendingAuth[0], k = pendingAuth[1];
        boolean ev2Code = code == 0x71 || code == 0x77, aesKey = code == 0xAA || ev2Code;
        pendingAuth = null;
        // 0x0A tokens use legacy send-mode decryption; the others continue the chain from step 1.
        byte[] plain = code == 0x0A ? legacyIn(authKeyBytes, token)
                : cbc(aesKey, false, authKeyBytes, ev2Code ? new byte[16] : iv, token);
        int n = rndB.length;
        // The token must be RndA followed by RndB rotated left by one byte.
        if (plain.length != 2 * n || !Arrays.equals(Arrays.copyOfRange(plain, n, 2 * n), rotate(rndB))) {
            throw new Status(AUTH);
        }
        rndA = Arrays.copyOf(plain, n);
        byte[] answer;
        if (ev2Code) {
            if (code == 0x71) {
                // EV2First makes a new TI, sets the counter to 0 and answers E(TI, rotated RndA,
                // 12 zero bytes); EV2NonFirst keeps the TI and counter of the earlier session.
                ti = new byte[4];
                random.nextBytes(ti);
                counter = 0;
                answer = cbc(true, true, authKeyBytes, new byte[16], cat(ti, rotate(rndA), new byte[12]));
            } else {
                answer = cbc(true, true, authKeyBytes, new byte[16], rotate(rndA));
            }
            // 32-byte session vector: 6 label bytes, RndA[0..1], RndA[2..7] XOR RndB[0..5],
            // RndB[6..15], RndA[8..15]. The encryption key is its CMAC as built; the MAC key is
            // its CMAC with the first two bytes swapped.
            byte[] sv = cat(new byte[] {(byte) 0xA5, 0x5A, 0x00, 0x01, 0x00, (byte) 0x80}, Arrays.copyOf(rndA, 2),
                    xor(Arrays.copyOfRange(rndA, 2, 8), Arrays.copyOf(rndB, 6)), Arrays.copyOfRange(rndB, 6, 16),
                    Arrays.copyOfRange(rndA, 8, 16));
            sessionKey = cmac(true, authKeyBytes, new byte[16], sv);
            sv[0] = 0x5A;
            sv[1] = (byte) 0xA5;
            macKey = cmac(true, authKeyBytes, new byte[16], sv);
            mode = EV2;
        } else {
            answer = code == 0x0A ? cbc(false, true, authKeyBytes, new byte[8], rotate(rndA))
                    : cbc(aesKey, true, authKeyBytes, iv, rotate(rndA));
            // RndA[0..3] and RndB[0..3]; AES adds RndA[12..15] and RndB[12..15]; TDES3 adds bytes
            // 6..9 and 12..15 of both for 24 bytes; other DES keys add 4..7 of both for 16 bytes,
            // unless their halves match ignoring parity, when the 8 bytes stay.
            sessionKey = cat(Arrays.copyOf(rndA, 4), Arrays.copyOf(rndB, 4));
            if (aesKey) {
                sessionKey = cat(sessionKey, Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16));
            } else if (n == 16) {
                sessionKey = cat(sessionKey, Arrays.copyOfRange(rndA, 6, 10), Arrays.copyOfRange(rndB, 6, 10),
                        Arrays.copyOfRange(rndA, 12, 16), Arrays.copyOfRange(rndB, 12, 16));
            } else if (!singleDes(authKeyBytes)) {
                sessionKey = cat(sessionKey, Arrays.copyOfRange(rndA, 4, 8), Arrays.copyOfRange(rndB, 4, 8));
            }
            mode = code == 0x0A ? LEGACY : aesKey ? AES : ISO;
            // Secure messaging starts from a zero IV.
            iv = new byte[aesKey ? 16 : 8];
        }
        authKey = k;
        return answer;
    }

    /**
     * Only the mode and key number are reset; session keys, TI and counter stay for 0x77 and
     * lastAuthentication.
     */
    private void endSession() {
        mode = NONE;
        authKey = -1;
    }

    /**
     * Discards uncommitted changes in the selected application; called on select and on
     * authentication.
     */
    private void abort() {
        for (DFile f : selected.files.values()) {
            f.pending = f.type == 1 ? f.data.clone() : f.pending;
            f.pendingValue = f.value;
            f.pendingRecords = new ArrayList<>(f.records);
            f.newRecord = null;
        }
    }

    // ---- access

    private boolean authWith(int key) {
        return mode != NONE && authKey == key;
    }

    /**
     * Answers AUTH outside a session and PERMISSION inside one.
     */
    private void need(boolean allowed) {
        if (!allowed) {
            throw new Status(mode == NONE ? AUTH : PERMISSION);
        }
    }

    private DFile file(byte no) {
        // Only the low 5 bits of the file number byte are used.
        DFile f = selected.files.get(no & 0x1F);
        if (f == null) {
            throw new Status(FILE_NOT_FOUND);
        }
        return f;
    }

    /** Mode of a file access: plain with a free right, the file's mode with the session's key. */
    private int access(DFile f, int... rights) {
        // Free access wins even inside a session and gives PLAIN; otherwise the session key must
        // match one of the rights, and the file's comm mode applies.
        for (int r : rights) {
            if (r == 0x0E) {
                return PLAIN;
            }
        }
        for (int r : rights) {
            if (authWith(r)) {
                return f.comm;
            }
        }
        throw new Status(mode == NONE ? AUTH : PERMISSION);
    }

    // ---- secure messaging

    /**
     * Checks and deciphers the parameters (hdr plain bytes, then data) of a request. plainLength
     * is the length of the plain data of an enciphered request, -1 to skip its CRC.
     */
    private byte[] in(byte cmd, byte[] body, int hdr, int comm, int plainLength) {
        // head holds the first hdr bytes, which are always plain.
        byte[] head = Arrays.copyOf(body, hdr), rest = Arrays.copyOfRange(body, hdr, body.length);
        switch (mode) {
        case LEGACY:
            // The legacy MAC is 4 bytes and is checked only when more than 4 bytes follow; shorter
            // data is taken as unMACed, and body is returned whole.
            if (comm == MAC && rest.length > 4) {
                byte[] data = Arrays.copyOf(rest, rest.length - 4);
                check(Arrays.equals(legacyMac(data), Arrays.copyOfRange(rest, data.length, rest.length)));
                return cat(head, data);
            }
            if (comm == FULL) {
                byte[] p = legacyIn(sessionKey, rest);
                // In legacy full mode the CRC16 covers the plain data only; the ISO and AES CRC32
                // covers command code, header and plain data.
                return cat(head, plainLength < 0 ? p : checked(p, plainLength, le(crc16(Arrays.copyOf(p, plainLength)), 2)));
            }
            return body;
        case ISO:
        case AES:
            if (comm == FULL) {
                byte[] p = cbc(mode == AES, false, sessionKey, iv, rest);
                return cat(head, plainLength < 0 ? p : checked(p, plainLength,
                        le(crc32(cat(new byte[] {cmd}, head, Arrays.copyOf(p, plainLength))), 4)));
            }
            if (comm == MAC && rest.length > 8) {
                byte[] data = Arrays.copyOf(rest, rest.length - 8);
                // The CMAC over code, header and data becomes the next IV, and its first 8 bytes
                // must equal the MAC sent.
                iv = cmac(mode == AES, sessionKey, iv, cat(new byte[] {cmd}, head, data));
                check(Arrays.equals(Arrays.copyOf(iv, 8), Arrays.copyOfRange(rest, data.length, rest.length)));
                return cat(head, data);
            }
            // Even a plain request is CMACed into the IV, so the chain stays in step with the
            // reader's.
            iv = cmac(mode == AES, sessionKey, iv, cat(new byte[] {cmd}, body));
            return body;
        case EV2:
            // Every EV2 request must carry an 8-byte MAC over code, counter, TI, header and data.
            check(body.length >= hdr + 8);
            byte[] macked = Arrays.copyOf(body, body.length - 8);
            check(Arrays.equals(ev2Mac(cmd, macked), Arrays.copyOfRange(body, macked.length, body.length)));
            if (comm != FULL || macked.length == hdr) {
                return macked;
            }
            // Full EV2 data is deciphered with the IV from label 0xA5 and the current counter,
            // then unpadded: trailing zeros are skipped back to a 0x80 that must be there.
            byte[] p = cbc(true, false, sessionKey, ev2Iv(0xA5), Arrays.copyOfRange(macked, hdr, macked.length));
            int end = p.length - 1;
            while (end > 0 && p[end] == 0) {
                end--;
            }
            check(p[end] == (byte) 0x80);
            return cat(head, Arrays.copyOf(p, end));
        default:
            return body;
        }
    }

    private static byte[] checked(byte[] p, int length, byte[] crc) {
        // Plain data comes first with the CRC right after it; padding past the CRC is ignored.
        check(p.length >= length + crc.length && Arrays.equals(crc, Arrays.copyOfRange(p, length, length + crc.length)));
        return Arrays.copyOf(p, length);
    }

    private static void check(boolean valid) {
        if (!valid) {
            throw new Status(INTEGRITY);
        }
    }

    /** Secures an answer in the session's mode. */
    private byte[] out(byte[] data, int comm) {
        // In legacy sessions, full answers are data plus CRC16, zero-padded and CBC-enciphered
        // from a zero IV; MAC answers add 4 bytes only when there is data.
        byte[] result;
        switch (mode) {
        case LEGACY:
            result = comm == FULL ? cbc(false, true, sessionKey, new byte[8], pad(cat(data, le(crc16(data), 2)), 8, false))
                    : comm == MAC && data.length > 0 ? cat(data, legacyMac(data)) : data;
            break;
        case ISO:
        case AES:
            // In ISO and AES sessions every answer is secured. Full answers are data plus CRC32
            // over data and status 0x00, zero-padded and enciphered on the chained IV; otherwise
            // the CMAC over data and status 0x00 becomes the IV and its first 8 bytes are
            // appended.
            int size = mode == AES ? 16 : 8;
            if (comm == FULL) {
                result = cbc(mode == AES, true, sessionKey, iv, pad(cat(data, le(crc32(cat(data, new byte[1])), 4)), size, false));
            } else {
                iv = cmac(mode == AES, sessionKey, iv, cat(data, new byte[1]));
                result = cat(data, Arrays.copyOf(iv, 8));
            }
            break;
        case EV2:
            // The counter goes up before the answer IV and MAC are computed, so they use the value
            // after this command. Only non-empty full data is enciphered, and the MAC covers
            // status 0x00, counter, TI and the secured data.
            counter++;
            byte[] secured = comm == FULL && data.length > 0
                    ? cbc(true, true, sessionKey, ev2Iv(0x5A), pad(data, 16, true)) : data;
            result = cat(secured, ev2Mac((byte) 0x00, secured));
            break;
        default:
            return data;
        }
        // Dropping hands back the bare data, not even enciphered, although the IV or counter has
        // already moved.
        if (dropNext) {
            dropNext = false;
            return data;
        }
        if (corruptNext && result.length > 0) {
            corruptNext = false;
            // Flips the low bit of the last byte: the MAC, or the last ciphertext byte in legacy
            // full mode.
            result[result.length - 1] ^= 0x01;
        }
        return result;
    }

    private byte[] ev2Mac(byte code, byte[] data) {
        byte[] full = cmac(true, macKey, new byte[16], cat(new byte[] {code}, le(counter, 2), ti, data));
        byte[] mac = new byte[8];
        for (int i = 0; i < 8; i++) {
            // EV2 MACs keep the odd-indexed bytes 1, 3, ..., 15 of the CMAC.
            mac[i] = full[2 * i + 1];
        }
        return mac;
    }

    private byte[] ev2Iv(int label) {
        // The IV is E(label, label XOR 0xFF, TI, counter little-endian, 8 zero bytes); in uses it
        // before out increments the counter, so request and answer IVs differ.
        return ecb(true, true, sessionKey, cat(new byte[] {(byte) label, (byte) (label ^ 0xFF)}, ti, le(counter, 2), new byte[8]));
    }

    private byte[] legacyMac(byte[] data) {
        byte[] c = cbc(false, true, sessionKey, new byte[8], pad(data, 8, false));
        // Takes the first 4 bytes of the last ciphertext block.
        return Arrays.copyOfRange(c, c.length - 8, c.length - 4);
    }

    /** Receive side of the legacy send mode: P = E(C) XOR previous C. */
    private static byte[] legacyIn(byte[] key, byte[] data) {
        // A trailing part shorter than 8 bytes is left as zeros.
        byte[] out = new byte[data.length], previous = new byte[8];
        for (int i = 0; i + 8 <= data.length; i += 8) {
            byte[] block = Arrays.copyOfRange(data, i, i + 8);
            System.arraycopy(xor(ecb(false, true, key, block), previous), 0, out, i, 8);
            previous = block;
        }
        return out;
    }

    // ---- ISO 7816-4 file commands (class 0x00)

    private byte[] isoFileCommand(byte[] apdu) {
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
        // Command data is Lc bytes from index 5; a bare 5-byte APDU has none.
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        try {
            byte[] answer = new byte[0];
            if (ins == 0xA4) {
                isoSelect(p1, data);
            } else if (ins == 0xB0 || ins == 0xD6) {
                DFile f = currentEf;
                int offset = (p1 << 8) | p2;
                // With P1 bit 0x80, the low 5 bits of P1 are a short file ID matched against the
                // low 5 bits of each file's first ISO ID byte, and the offset is P2 alone; the
                // last match wins.
                if ((p1 & 0x80) != 0) {
                    f = null;
                    offset = p2;
                    for (DFile candidate : selected.files.values()) {
                        f = candidate.isoFid != null && (candidate.isoFid[0] & 0x1F) == (p1 & 0x1F) ? candidate : f;
                    }
                }
                if (f == null || f.type > 1) {
                    return new byte[] {0x6A, (byte) 0x82};
                }
                boolean read = ins == 0xB0;
                // Only free access is allowed; no secure messaging applies here.
                if ((read ? f.read() : f.write()) != 0x0E && f.readWrite() != 0x0E) {
                    return new byte[] {0x69, (byte) 0x82};
                }
                // Le 0 reads to the end of the file.
                int length = read ? (apdu[4] == 0 ? f.data.length - offset : apdu[4] & 0xFF) : data.length;
                if (offset + length > f.data.length) {
                    return new byte[] {0x6B, 0x00};
                }
                if (read) {
                    answer = Arrays.copyOfRange(f.data, offset, offset + length);
                } else {
                    System.arraycopy(data, 0, f.data, offset, length);
                    // Writes go to data directly; a standard file's pending stays the same array,
                    // while a backup file's pending copy is left as it was.
                    f.pending = f.type == 0 ? f.data : f.pending;
                }
            } else {
                return new byte[] {0x6D, 0x00};
            }
            return cat(answer, new byte[] {(byte) 0x90, 0x00});
        } catch (Status s) {
            // Every refusal inside, including a failed select, is reported as 6A82.
            return new byte[] {0x6A, (byte) 0x82};
        }
    }

    /** By DF name (P1 4), EF under the DF (P1 2), or by file ID (P1 0; 3F00 is the PICC). */
    private void isoSelect(int p1, byte[] data) {
        // The APDU's two ID bytes are compared in reverse order against the stored ID, which keeps
        // the byte order of the create command; 3F00 is compared as 00 3F.
        byte[] fid = p1 == 4 ? null : new byte[] {data[1], data[0]};
        if (p1 == 0 && data[0] == 0x3F && data[1] == 0x00) {
            selected = picc;
            endSession();
            return;
        }
        // P1 4 matches DF names only; P1 2 skips applications and looks only for an EF of the
        // selected application.
        if (p1 != 2) {
            for (App app : apps.values()) {
                if (p1 == 4 ? Arrays.equals(data, app.dfName) : Arrays.equals(fid, app.isoFid)) {
                    abort();
                    selected = app;
                    currentEf = null;
                    endSession();
                    return;
                }
            }
        }
        for (DFile f : selected.files.values()) {
            if (p1 != 4 && Arrays.equals(fid, f.isoFid)) {
                currentEf = f;
                return;
            }
        }
        throw new Status(FILE_NOT_FOUND);
    }

    // ---- crypto and encoding (own implementations, independent of the library's)

    private static boolean singleDes(byte[] key) {
        // True only for a 16-byte key whose halves match ignoring the low (parity) bit of each
        // byte; 24-byte keys never count.
        for (int i = 0; i < 8; i++) {
            if (key.length != 16 || ((key[i] ^ key[i + 8]) & 0xFE) != 0) {
                return false;
            }
        }
        return true;
    }

    private static byte[] ecb(boolean aes, boolean encrypt, byte[] key, byte[] data) {
        try {
            // DES keys are repeated to 24 bytes for DESede: 8 bytes K give K K K, and 16 bytes K1
            // K2 give K1 K2 K1.
            byte[] k = aes ? key : new byte[24];
            for (int i = 0; !aes && i < 24; i++) {
                k[i] = key[i % key.length];
            }
            Cipher cipher = Cipher.getInstance(aes ? "AES/ECB/NoPadding" : "DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(k, aes ? "AES" : "DESede"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** CBC; the given IV array is updated in place to the last ciphertext block. */
    private static byte[] cbc(boolean aes, boolean encrypt, byte[] key, byte[] chain, byte[] data) {
        // Encryption chains on the output block and decryption on the input block; a partial final
        // block is left as zeros.
        int size = aes ? 16 : 8;
        byte[] out = new byte[data.length];
        for (int i = 0; i + size <= data.length; i += size) {
            byte[] block = Arrays.copyOfRange(data, i, i + size);
            byte[] result = encrypt ? ecb(aes, true, key, xor(block, chain)) : xor(ecb(aes, false, key, block), chain);
            System.arraycopy(encrypt ? result : block, 0, chain, 0, size);
            System.arraycopy(result, 0, out, i, size);
        }
        return out;
    }

    /** CMAC (NIST SP 800-38B) chained from the given IV; returns the whole last block. */
    private static byte[] cmac(boolean aes, byte[] key, byte[] chain, byte[] message) {
        int size = aes ? 16 : 8;
        // The subkeys are K1 = double(E(0)) and K2 = double(K1). A non-empty whole number of
        // blocks takes K1; anything else is padded with 0x80 and zeros and takes K2.
        byte[] k1 = doubled(ecb(aes, true, key, new byte[size]), aes), k2 = doubled(k1, aes);
        boolean complete = message.length > 0 && message.length % size == 0;
        byte[] m = complete ? message.clone() : pad(message, size, true);
        byte[] last = xor(Arrays.copyOfRange(m, m.length - size, m.length), complete ? k1 : k2);
        System.arraycopy(last, 0, m, m.length - size, size);
        // chain is cloned, so the caller's IV is unchanged; callers store the result themselves.
        byte[] x = chain.clone();
        for (int i = 0; i < m.length; i += size) {
            x = ecb(aes, true, key, xor(x, Arrays.copyOfRange(m, i, i + size)));
        }
        return x;
    }

    private static byte[] doubled(byte[] block, boolean aes) {
        byte[] result = new byte[block.length];
        for (int i = 0; i < block.length; i++) {
            // Shifts the block left by one bit across byte borders; if the top bit was set, 0x87
            // (16-byte blocks) or 0x1B (8-byte blocks) is XORed into the last byte.
            result[i] = (byte) ((block[i] << 1) | (i + 1 < block.length ? (block[i + 1] & 0xFF) >> 7 : 0));
        }
        if ((block[0] & 0x80) != 0) {
            result[block.length - 1] ^= aes ? 0x87 : 0x1B;
        }
        return result;
    }

    /** Zero padding to the block size, after a 0x80 marker (always added) when marker is set. */
    private static byte[] pad(byte[] data, int size, boolean marker) {
        // With a marker a full block is always added, so 16 bytes give 32; without one the length
        // is at least one block, so 0 gives 8 for size 8 and 10 gives 16.
        int length = marker ? (data.length / size + 1) * size : Math.max(size, (data.length + size - 1) / size * size);
        byte[] result = Arrays.copyOf(data, length);
        if (marker) {
            result[data.length] = (byte) 0x80;
        }
        return result;
    }

    /** CRC16 of ISO 14443-3 type A (reflected 0x8408, preset 0x6363). */
    private static int crc16(byte[] data) {
        int crc = 0x6363;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }

    /** The DESFire CRC32: IEEE 802.3 without the final inversion. */
    private static int crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // getValue includes the final XOR, and inverting it removes that XOR; the low 32 bits are
        // returned as an int.
        return (int) ~crc.getValue();
    }

    private static byte[] rotate(byte[] data) {
        // Rotates left by one byte: 01 02 03 gives 02 03 01.
        byte[] result = Arrays.copyOfRange(data, 1, data.length + 1);
        result[data.length - 1] = data[0];
        return result;
    }

    private static byte[] xor(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Little-endian: le(0x123456, 3) gives 56 34 12.
     */
    private static byte[] le(long value, int length) {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (value >> (8 * i));
        }
        return result;
    }

    /**
     * Reads length bytes little-endian starting at index at.
     */
    private static long num(byte[] data, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[at + i] & 0xFF);
        }
        return value;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // Null parts are skipped, as with an application that has no ISO file ID.
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }
}

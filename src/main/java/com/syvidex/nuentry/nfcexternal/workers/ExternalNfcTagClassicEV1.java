/*
 * Drives a contactless card through an external reader: each operation builds a reader command as
 * spaced hex text with class byte FF, sends it with transmitApduSync in exec and returns the reply
 * data. exec throws a RuntimeException when the reader gives no reply or the status word is not 90
 * 00; otherwise it strips the two status bytes. Sector commands address a sector's first block as
 * sector * 4 and move 48 bytes (length 30 hex), which is three 16-byte blocks. The key is loaded
 * into slot 00 before the authenticate command that uses it.
 */
package com.syvidex.nuentry.nfcexternal.workers;

import android.util.Log;

import com.syvidex.nuentry.nfc.BaseNfcTagClassicEV1;
import com.syvidex.nuentry.nfcexternal.ExternalNfcReader;
import com.syvidex.nuentry.nfcexternal.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class ExternalNfcTagClassicEV1 extends BaseNfcTagClassicEV1 {

    private final ExternalNfcReader externalNfcReader;

    public ExternalNfcTagClassicEV1(ExternalNfcReader externalNfcReader, String deviceReference) {
        super(deviceReference);
        this.externalNfcReader = externalNfcReader;
    }

    /**
     * No session is opened or closed per tag; every command goes straight to the reader in exec.
     */
    @Override
    public void connect() {
    }

    @Override
    public void close() {
    }

    /**
     * Sector 3 gives "FF B0 00 0C 30". The block number must fit the two-digit field, so sectors
     * run from 0 to 63.
     */
    private String readSectorCommand(int i) {
        return "FF B0 00 "+toBytes(i * 4)+" 30";
    }

    /**
     * Reads one 16-byte block (length 10 hex); block 5 gives "FF B0 00 05 10".
     */
    private String readBlockCommand(int i) {
        return "FF B0 00 "+toBytes(i)+" 10";
    }

    private String toBytes(int i) {
        return String.format("%02X", i);
    }

    /**
     * Authenticates the sector's first block with key type byte 60 and key slot 00, which is the
     * slot that loadKeyCommand fills.
     */
    private String authSector(int ii) {
        String s = toBytes(ii * 4);
        return "FF 86 00 00 05 01 00 " + s + " 60 00";
    }

    /**
     * The length byte is 06, so the key text must hold exactly six bytes.
     */
    private String loadKeyCommand(String key) {
        return "FF 82 00 00 06 " + key;
    }

    @Override
    protected byte[] getUID() {
        String get_id_command = "FF CA 00 00 00";
        return exec(get_id_command);
    }

    @Override
    protected void authenticateSectorWithKeyA(int sector, byte[] key) {
        // The key must be loaded first, because the authenticate command only names slot 00.
        // Either step throws from exec if the reader rejects it.
        String loadKeyCommand = loadKeyCommand(Utils.toHexString(key));
        exec(loadKeyCommand);
        String authCommand = authSector(sector);
        exec(authCommand);
    }

    @Override
    protected void writeBlock(int blockIndex, byte[] data) {
        String writeCommand = writeBlockCommand(blockIndex, data);
        exec(writeCommand);
    }

    private String writeBlockCommand(int blockIndex, byte[] data) {
        String value = Utils.toHexString(data);
        return "FF D6 00 "+toBytes(blockIndex)+" 10 " + value;
    }

    @Override
    protected void writeSector(int sector, byte[] data) {
        // copyOfRange zero-pads shorter input and drops bytes past 48. Only the sector's first
        // three blocks are written, and its fourth block stays untouched.
        byte[] dataShort = Arrays.copyOfRange(data, 0, 48);
        String writeCommand = writeSectorCommand(sector, dataShort);
        exec(writeCommand);
    }

    private String writeSectorCommand(int sector, byte[] dataShort) {
        return "FF D6 00 " + toBytes(sector * 4) + " 30 " + Utils.toHexString(dataShort);
    }

    @Override
    protected void writeSectorToStream(int i, ByteArrayOutputStream byteArrayOutputStream) throws Exception {
        byte[] sectorData = readSector(i);
        byteArrayOutputStream.write(sectorData);
    }

    /**
     * The argument is a sector index; readSectorCommand multiplies it by four.
     */
    @Override
    protected byte[] readSector(int block) {
        String command = readSectorCommand(block);
        return exec(command);
    }

    @Override
    protected byte[] readBlock(int blockIndex) {
        String command = readBlockCommand(blockIndex);
        return exec(command);
    }

    /**
     * Length 05 counts the operation byte (00 here, 01 and 02 in the two commands below) plus four
     * value bytes, so intToBytes must yield four bytes.
     */
    protected String writeValueCommand(int blockIndexForKey, int value) {
        return "FF D7 00 " + toBytes(blockIndexForKey) + " 05 00 " + Utils.toHexString(this.intToBytes(value));
    }

    protected String increaseValueCommand(int blockIndexForKey, int increase) {
        return "FF D7 00 " + toBytes(blockIndexForKey) + " 05 01 " + Utils.toHexString(intToBytes(increase));
    }

    protected String decrementValueCommand(int blockIndexForKey, int decrease) {
        return "FF D7 00 " + toBytes(blockIndexForKey) + " 05 02 " + Utils.toHexString(intToBytes(decrease));
    }

    protected String readValueCommand(int blockIndex) {
        return "FF B1 00 " + toBytes(blockIndex) + " 04";
    }

    /**
     * A reply of 11 22 90 00 returns {11, 22}, and a reply of 63 00 throws. A reply shorter than
     * two bytes skips the status check and comes back unchanged.
     */
    private byte[] exec(String command) {
        // Load-key commands carry the sector key, so it is masked in the log
        String loggedCommand = command.startsWith("FF 82") ? "FF 82 00 00 06 <key>" : command;
        Log.e("EXNFC", "command req:" + loggedCommand);
        byte[] bytes = externalNfcReader.transmitApduSync(bytes(command));
        if (bytes == null) {
            throw new RuntimeException("NFC failure");
        }
        Log.e("EXNFC", "command res:" + Utils.toHexString(bytes));
        // The last two bytes are the status word; anything other than 90 00 is an error status
        // and throws rather than returning an empty array.
        if (bytes.length >= 2
                && ((bytes[bytes.length - 2] & 0xFF) != 0x90 || (bytes[bytes.length - 1] & 0xFF) != 0x00)) {
            throw new RuntimeException("NFC failure");
        }
        bytes = removeLast2bytes(bytes);
        return bytes;
    }

    private byte[] removeLast2bytes(byte[] bytes) {
        if (bytes != null && bytes.length >= 2) {
            return Arrays.copyOfRange(bytes, 0, bytes.length - 2);
        }
        return bytes;
    }

    protected byte[] bytes(String val) {
        return Utils.getStringinHexBytes(val);
    }
}

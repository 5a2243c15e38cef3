/*
 * Wraps a 336-byte record: 316 information bytes followed by their 20-byte SHA-1 digest. The
 * second constructor builds that layout from the information, and isValid recomputes the digest
 * over the first 316 bytes and compares it with the stored one. The offsets line up only when the
 * information is exactly 316 bytes long.
 */
package com.syvidex.nuentry.nfc;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

public class EV1DataPart {
    byte[] content;

    public static final int infBytesCnt = 316;
    public static final int verBytesCnt = 20;

    public EV1DataPart(byte[] content) {
        this.content = content;
    }

    public EV1DataPart(byte[] information, boolean addVerification) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write(information);

        output.write(generateVerificationBytes(information));

        content = output.toByteArray();
    }

    byte[] getInfoBytes() {
        return Arrays.copyOfRange(content, 0, infBytesCnt);
    }

    String getInfoAsString() throws Exception {
        String result = new String(getInfoBytes(), "UTF-8");
        return result;
    }

    byte[] getVerificationBytes() {
        return Arrays.copyOfRange(content, infBytesCnt, infBytesCnt + verBytesCnt);
    }

    byte[] generateVerificationBytes(byte[] information) {
        return DigestUtils.sha1(information);
    }

    boolean isValid() {
        byte[] infoBytes = getInfoBytes();
        byte[] correctVerBytes = generateVerificationBytes(infoBytes);
        return Arrays.equals(correctVerBytes, getVerificationBytes());
    }

    public byte[] getBytes() {
        return content;
    }
}

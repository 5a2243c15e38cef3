/*
 * Probes an NfcA tag: when the UID starts with 0x34, it sends the command 0x30 0x13 and reports a
 * clone if the first four reply bytes are 01 01 01 00. Other UIDs and transceive failures report
 * no clone, and the connection is closed on each path that returns normally.
 */
package com.ralvelor.nfclib.clonedetection;

import android.nfc.tech.NfcA;
import android.util.Log;

import com.ralvelor.nfclib.exceptions.CloneDetectedException;
import com.ralvelor.nfclib.utils.NxpLogUtils;
import com.ralvelor.nfclib.utils.Utilities;

import java.io.IOException;
import java.util.Arrays;

public class UltralightCloneDetection {

    public static boolean detectMikron(NfcA nfcA) throws CloneDetectedException {

        boolean isClonedetected = false;
        try {
            // A connect failure is only logged. The method carries on, and a later transceive
            // failure lands in the IOException branch, which reports no clone.
            nfcA.connect();


        } catch (IOException e) {

            Log.d("NXP_NFC_LIBRARY", e.getMessage());
        }

        byte[] uid = nfcA.getTag().getId();
        NxpLogUtils.d("SDK", "UID:" + Utilities.dumpBytes(uid));

        byte[] compareBytes = {0x01, 0x01, 0x01, 0x00};

        if (uid[0] == 0x34) {
            try {
                byte[] readCmd = Utilities.append((byte) 0x30, (byte) 0x13);
                byte[] response = nfcA.transceive(readCmd);

                // copyOfRange zero-fills past the end of the reply. A three-byte reply 01 01 01
                // therefore becomes 01 01 01 00 and counts as a match, and an empty reply becomes
                // 00 00 00 00.
                byte[] response_1 = Arrays.copyOfRange(response, 0, 4);

                if (!Arrays.equals(response_1, compareBytes)) {


                    NxpLogUtils.d("SDK", "This is NXP Card 1");
                    nfcA.close();

                } else {

                    NxpLogUtils.i("SDK", "This may not be NXP Card");
                    nfcA.close();

                    // The flag is set after close, so if close throws, control moves to the catch
                    // and the result stays false.
                    isClonedetected = true;
                }


            } catch (IOException e) {

                Log.d("NXP_NFC_LIBRARY", e.getMessage(), e);

                try {

                    nfcA.close();
                } catch (IOException ex) {

                    Log.d("NXP_NFC_LIBRARY", e.getMessage(), e);
                }
                NxpLogUtils.d("SDK", "This is NXP Card 2");

            }
        } else {
            NxpLogUtils.d("SDK", "This is NXP Card 3");
            try {
                nfcA.close();
            } catch (IOException e) {
                Log.d("NXP_NFC_LIBRARY", e.getMessage(), e);
            }
        }

        return isClonedetected;
    }
}

/*
 * Drives ICodeCardAdapter through read, write and authenticate; the adapter wraps a card object
 * built by the factory over ICodeTagSim. The SLIX2 test covers the password path on read-protected
 * blocks and the argument checks. The DNA test covers AES keys given as a key-number byte followed
 * by the key.
 */
package com.ralvelor.nfclib.lite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.exceptions.InvalidArgumentException;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.icode.ICodeTagSim;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The plain block access of ICODE cards: password (get random, XOR, set password) and AES
 * authentication over a simulated tag.
 */
@RunWith(RobolectricTestRunner.class)
public class ICodeCardAdapterTest {

    @Test
    public void slix2ReadPasswordOpensProtectedPage() {
        ICodeTagSim sim = ICodeTagSim.of(CardType.ICodeSLIX2);
        CustomModules modules = SimModules.over(sim);
        ICodeCardAdapter lite = new ICodeCardAdapter(ICodeTagSim.factory().getICodeSLIX2(modules), modules);
        byte[] readPassword = {0x11, 0x22, 0x33, 0x44};
        // The sim keeps the read password under number 0x01.
        sim.passwords.put(0x01, readPassword);
        // blocks from 8 on are read-protected by the read password
        sim.protPointer = 8;
        sim.protCondition = 0x10;

        // The write to block 9 and the read of block 1 both pass before any authentication, so
        // only reads from block 8 on are refused.
        lite.write(9, new byte[]{9, 8, 7, 6});
        assertArrayEquals(new byte[]{0, 0}, lite.read(1, 2));
        assertThrows(PICCException.class, () -> lite.read(9, 4));
        // a wrong password leaves the tag silent
        assertThrows(InvalidResponseLengthException.class, () -> lite.authenticate(0, new byte[4]));
        // With the read password given as key 0, block 9 reads back.
        lite.authenticate(0, readPassword);
        assertArrayEquals(new byte[]{9, 8, 7, 6}, lite.read(9, 4));

        // Key numbers other than 0, passwords not 4 bytes long and reads of more than 4 bytes give
        // InvalidArgumentException, while a short write raises IllegalArgumentException.
        assertThrows(InvalidArgumentException.class, () -> lite.authenticate(2, readPassword));
        assertThrows(InvalidArgumentException.class, () -> lite.authenticate(0, new byte[3]));
        assertThrows(InvalidArgumentException.class, () -> lite.read(0, 5));
        assertThrows(IllegalArgumentException.class, () -> lite.write(0, new byte[3]));
    }

    @Test
    public void dnaMutualAuthentication() {
        ICodeTagSim sim = ICodeTagSim.of(CardType.ICodeDNA);
        CustomModules modules = SimModules.over(sim);
        ICodeCardAdapter lite = new ICodeCardAdapter(ICodeTagSim.factory().getICodeDNA(modules), modules);
        // Byte 0 is the key number, 2 here, and bytes 1 to 16 are the AES key, which the sim
        // stores in slot 2.
        byte[] idAndKey = new byte[17];
        for (int i = 0; i < 17; i++) {
            idAndKey[i] = (byte) (0x2B * i + 2);
        }
        sim.aesKeys[2] = Arrays.copyOfRange(idAndKey, 1, 17);
        lite.authenticate(0, idAndKey);
        // no key: key 0 with the all-zero AES key, which the tag holds
        lite.authenticate(0, null);
        // Naming key 1 with the same key bytes fails the mutual check.
        idAndKey[0] = 1;
        assertThrows(SecurityException.class, () -> lite.authenticate(0, idAndKey));
        // Sixteen bytes without the key-number byte are refused.
        assertThrows(InvalidArgumentException.class, () -> lite.authenticate(0, new byte[16]));
    }
}

package com.ralvelor.nfclib.detection;

import static org.junit.Assert.assertEquals;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NxpNfcLib.getCardType on simulated MIFARE Classic tags. Classic detection asks no licence
 * entitlement, only that registration has not failed. The distinct instrumentation config gives
 * this class its own sandbox, so the library's static state is that of an app start before
 * registration runs (other tests' registrations, always refused, do not leak in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvelor.nfclib.sim")
public class ClassicDetectionTest {

    private static final byte[] UID = {0x04, 0x11, 0x22, 0x33};

    private static CardType detect(SimulatedClassicCard card) {
        return NxpNfcLib.getInstance().getCardType(card.tag());
    }

    private static SimulatedClassicCard withBlock0Bytes(SimulatedClassicCard card, int... at) {
        byte[] block0 = card.block(0);
        for (int i = 0; i < at.length; i += 2) {
            block0[at[i]] = (byte) at[i + 1];
        }
        card.setBlock(0, block0);
        return card;
    }

    @Test
    public void classicAndClassicEv1AreToldApart() {
        // 1K without an NXP originality signature in sector 17
        assertEquals(CardType.MIFAREClassic, detect(new SimulatedClassicCard(UID, 0x08, true)));
        // 4K: the manufacturer byte after SAK and ATQA marks an EV1
        assertEquals(CardType.MIFAREClassicEV1,
                detect(withBlock0Bytes(new SimulatedClassicCard(UID, 0x18, true), 8, 0xE3)));
        assertEquals(CardType.MIFAREClassic, detect(new SimulatedClassicCard(UID, 0x18, false)));
    }

    @Test
    public void clonesAreReportedAsUnknownCards() {
        // block 0 with a known clone's manufacturer pattern
        assertEquals(CardType.UnknownCard,
                detect(withBlock0Bytes(new SimulatedClassicCard(UID, 0x08, false), 8, 0x01, 15, 0x1D)));
        // a 7-byte UID whose manufacturer byte is not NXP's
        assertEquals(CardType.UnknownCard,
                detect(new SimulatedClassicCard(new byte[] {0x1D, 1, 2, 3, 4, 5, 6}, 0x08, false)));
    }
}

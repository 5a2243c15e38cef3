package com.ralvelor.nfclib.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.NxpNfcLib;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.icode.ICodeTagSim;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.plus.PlusCardSim;
import com.ralvelor.nfclib.sim.SimType2Tag;
import com.ralvelor.nfclib.sim.SimulatedClassicCard;
import com.ralvelor.nfclib.sim.SimulatedDesfireCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NxpNfcLib.getCardType on simulated tags of each family. Classic detection asks no licence
 * entitlement, only that registration has not failed; the other families go through the card
 * factories, whose licence check refuses. The distinct instrumentation config gives
 * this class its own sandbox, so the library's static state is that of an app start before
 * registration runs (other tests' registrations, always refused, do not leak in).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvelor.nfclib.sim")
public class CardDetectionTest {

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

    /** A Tag of the given technologies over a simulated card (NfcA first, from its SAK and ATQA). */
    private static CardType detect(IReader card, Bundle extras, int... techs) {
        ProtocolDetails d = card.getProtocolDetails();
        Bundle[] all = techs.length == 1 ? new Bundle[] {extras}
                : new Bundle[] {SimulatedClassicCard.nfcA(d.sak, d.atqa), extras};
        Tag tag = SimulatedClassicCard.tag(d.uid, techs, all, card::connect, frame -> {
            try {
                return card.transceive(frame);
            } catch (NxpNfcLibException e) {
                return null;
            }
        });
        return NxpNfcLib.getInstance().getCardType(tag);
    }

    @Test
    public void otherFamiliesMeetTheFactoriesLicenceRefusal() {
        // NTAG213: no Plus SL1 answer, not Classic; the NTAG and Ultralight factories' refusals
        // are caught, so the tag stays unknown
        assertEquals(CardType.UnknownCard, detect(new SimType2Tag(SimType2Tag.Type.NTAG213), new Bundle(),
                TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT));
        // ICODE SLIX: the ICODE factory's refusal is caught as well
        assertEquals(CardType.UnknownCard,
                detect(ICodeTagSim.of(CardType.ICodeSLIX), new Bundle(), TagTechnology.NFC_V));
        // DESFire EV1: the DESFire factory's refusal is caught, the Plus factory's is not
        SimulatedDesfireCard desfire = new SimulatedDesfireCard(false);
        Bundle isoDep = new Bundle();
        isoDep.putByteArray(IsoDep.EXTRA_HIST_BYTES, desfire.getProtocolDetails().historicalBytes);
        assertEquals("Access for PLUS Factory is not allowed.", assertThrows(NxpNfcLibException.class,
                () -> detect(desfire, isoDep, TagTechnology.NFC_A, TagTechnology.ISO_DEP)).getMessage());
    }

    @Test
    public void isoDepCardsWithoutNfcAOrHistoricalBytesReachThePlusFactory() {
        // type B: no NfcA, so no SAK and no RATS
        Tag typeB = SimulatedClassicCard.tag(UID, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()},
                () -> { }, frame -> null);
        assertEquals("Access for PLUS Factory is not allowed.", assertThrows(NxpNfcLibException.class,
                () -> NxpNfcLib.getInstance().getCardType(typeB)).getMessage());
        // type A without historical bytes whose RATS fails: NfcA is closed again before IsoDep connects
        Tag typeA = SimulatedClassicCard.tag(UID, new int[] {TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[] {SimulatedClassicCard.nfcA((short) 0x20, new byte[] {0x44, 0}), new Bundle()},
                () -> { }, frame -> null);
        assertEquals("Access for PLUS Factory is not allowed.", assertThrows(NxpNfcLibException.class,
                () -> NxpNfcLib.getInstance().getCardType(typeA)).getMessage());
    }

    @Test
    public void plusCardsInSecurityLevel1AreToldApartByGetVersion() {
        assertEquals(CardType.PlusEV1SL1, NxpNfcLib.getInstance().getCardType(new PlusCardSim(true, false, 1).androidTag()));
        assertEquals(CardType.PlusSL1, NxpNfcLib.getInstance().getCardType(new PlusCardSim(false, false, 1).androidTag()));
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

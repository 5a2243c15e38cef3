/*
 * Wraps a simulated card in the modules from SimModules.over and passes them to the DESFire EV1
 * implementation or the EV2 session. Each call builds a new object, so two calls on one card give
 * two separate sessions over the same card state.
 */
package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.SimModules;
import com.ralvelor.nfclib.interfaces.IReader;

/**
 * Test helper: the DESFire objects exactly as DESFireFactory creates them after its licence check
 * (same constructors, the library's CustomModules with the APDU handler over the given reader,
 * e.g. a {@link com.ralvelor.nfclib.sim.SimulatedDesfireCard}).
 */
public final class DesfireOverSim {

    private DesfireOverSim() {
    }

    public static IDESFireEV1 ev1(IReader card) {
        return new DESFireEV1Impl(SimModules.over(card));
    }

    public static IDESFireEV2 ev2(IReader card) {
        return new DesfireEv2Session(SimModules.over(card));
    }
}

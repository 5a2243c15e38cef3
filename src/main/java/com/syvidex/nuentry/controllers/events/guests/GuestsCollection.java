/*
 * Holds one batch of guests plus a flag saying whether more results are available.
 */
package com.syvidex.nuentry.controllers.events.guests;

import com.syvidex.nuentry.controllers.network.api.guest.Guest;

import java.util.List;

public class GuestsCollection {
    public List<Guest> guests;
    public boolean moreResultsAvailable;
}

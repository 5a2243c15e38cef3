package com.syvidex.nuentry.controllers.network.api.ticket;

/**
 * Answer to pairing a tag with credits: the status, the paired ticket and the credits to write on
 * the tag. Besides the pairing statuses it may answer "tag-already-used".
 */
public class TicketPairingWithCreditsResponse extends TicketPairingResponse {
}

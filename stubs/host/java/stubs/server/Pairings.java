// Replacement for the company's ticketing server, its NFC pairing part (written from the app's
// CompanyApi, PairingManager and the pairing models): pairs a tag's UID with a ticket, with or
// without the ticket's credits, confirms credit pairings by the card's transaction id and keeps
// the cash-outs of credits taken off a card. Statuses are computed from the server's data.
package stubs.server;

import static stubs.server.TicketingServer.string;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Pairings {

    /** A cash-out the app uploaded: credits taken off a card for its previous customer. */
    public static class Cashout {
        public final String localId;
        public final String customerId;
        public final String date;
        public final double credits;

        Cashout(String localId, String customerId, String date, double credits) {
            this.localId = localId;
            this.customerId = customerId;
            this.date = date;
            this.credits = credits;
        }
    }

    private final TicketingServer server;
    private final ServerData data;
    /** transaction id of a credit pairing not yet confirmed, to its ticket */
    private final Map<String, ServerData.Ticket> pending = new HashMap<>();
    private final Set<String> closedTransactions = new HashSet<>();
    /** ids of tickets whose credits went onto a card */
    private final Set<String> creditsOnCard = new HashSet<>();
    private final List<Cashout> cashouts = new ArrayList<>();

    Pairings(TicketingServer server, ServerData data) {
        this.server = server;
        this.data = data;
        server.route("POST", "tickets/pair", this::pair);
        server.route("POST", "tickets/pair-with-credits", this::pairWithCredits);
        server.route("POST", "tickets/confirm-pair", this::confirmPair);
        server.route("POST", "tickets/upload-transactions", this::uploadTransactions);
    }

    public List<Cashout> cashouts() {
        synchronized (server) {
            return new ArrayList<>(cashouts);
        }
    }

    /** The UID a ticket is paired with, null if none. */
    public String nfcIdOf(String eventId, String barcode) {
        synchronized (server) {
            return data.ticket(eventId, barcode).nfcId;
        }
    }

    private static TicketingServer.Reply status(String status) {
        JsonObject body = new JsonObject();
        body.addProperty("status", status);
        return new TicketingServer.Reply(200, body);
    }

    /** Another ticket of the event paired with the tag, null if none. */
    private ServerData.Ticket pairedWith(String eventId, String nfcId, ServerData.Ticket except) {
        for (ServerData.Ticket ticket : data.tickets) {
            if (ticket != except && ticket.eventId.equals(eventId) && nfcId.equals(ticket.nfcId)) return ticket;
        }
        return null;
    }

    private void setNfcId(ServerData.Ticket ticket, String nfcId) {
        ticket.nfcId = nfcId;
        ticket.stamp = data.nextStamp();
    }

    private TicketingServer.Reply paired(ServerData.Ticket ticket, String nfcId, double credits) {
        setNfcId(ticket, nfcId);
        TicketingServer.Reply reply = status("ok");
        JsonObject body = (JsonObject) reply.body;
        body.add("ticket", server.ticketJson(ticket));
        body.addProperty("credits", credits);
        return reply;
    }

    // POST tickets/pair {event-id, barcode, nfc-id, pair-barcode-again}: a tag given to another
    // customer's ticket of the event moves to this one.
    private TicketingServer.Reply pair(TicketingServer.Request request) {
        JsonObject body = request.body.getAsJsonObject();
        String eventId = string(body, "event-id");
        String nfcId = string(body, "nfc-id");
        ServerData.Ticket ticket = data.ticket(eventId, string(body, "barcode"));
        if (ticket == null) return status("invalid-barcode");
        if (creditsOnCard.contains(ticket.id)) return status("transaction-already-closed");
        if (nfcId.equals(ticket.nfcId)) return status("barcode-already-paired-with-this-nfc");
        ServerData.Ticket other = pairedWith(eventId, nfcId, ticket);
        if (other != null && other.customerId.equals(ticket.customerId)) {
            return status("nfc-already-paired-with-this-customer-and-event");
        }
        if (ticket.nfcId != null && !body.get("pair-barcode-again").getAsBoolean()) {
            return status("barcode-already-paired");
        }
        if (other != null) setNfcId(other, null);
        return paired(ticket, nfcId, 0);
    }

    // POST tickets/pair-with-credits {event-id, barcode, nfc-id, transaction-id,
    // pair-barcode-again}: the ticket's credits go with the first pairing confirmed.
    private TicketingServer.Reply pairWithCredits(TicketingServer.Request request) {
        JsonObject body = request.body.getAsJsonObject();
        String eventId = string(body, "event-id");
        String nfcId = string(body, "nfc-id");
        ServerData.Ticket ticket = data.ticket(eventId, string(body, "barcode"));
        if (ticket == null) return status("invalid-barcode");
        if (pairedWith(eventId, nfcId, ticket) != null) return status("tag-already-used");
        boolean again = body.get("pair-barcode-again").getAsBoolean();
        if (nfcId.equals(ticket.nfcId) && !again) return status("barcode-already-paired-with-this-nfc");
        if (ticket.nfcId != null && !again) return status("barcode-already-paired");
        pending.put(string(body, "transaction-id"), ticket);
        return paired(ticket, nfcId, creditsOnCard.contains(ticket.id) ? 0 : ticket.credits);
    }

    // POST tickets/confirm-pair {event-id, barcode, nfc-id, transaction-id}: the card was written;
    // its transaction closes.
    private TicketingServer.Reply confirmPair(TicketingServer.Request request) {
        JsonObject body = request.body.getAsJsonObject();
        String transactionId = string(body, "transaction-id");
        ServerData.Ticket ticket = data.ticket(string(body, "event-id"), string(body, "barcode"));
        if (closedTransactions.contains(transactionId)) return status("transaction-already-closed");
        if (ticket == null || pending.get(transactionId) != ticket || !string(body, "nfc-id").equals(ticket.nfcId)) {
            return status("ticket-not-paired");
        }
        pending.remove(transactionId);
        closedTransactions.add(transactionId);
        creditsOnCard.add(ticket.id);
        return status("ok");
    }

    // POST tickets/upload-transactions {cashoutTransactions: [{localId, date, customerID,
    // credits}]}: each kept once.
    private TicketingServer.Reply uploadTransactions(TicketingServer.Request request) {
        for (JsonElement element : request.body.getAsJsonObject().getAsJsonArray("cashoutTransactions")) {
            JsonObject item = element.getAsJsonObject();
            String localId = string(item, "localId");
            boolean known = false;
            for (Cashout cashout : cashouts) {
                known |= cashout.localId.equals(localId);
            }
            if (!known) {
                cashouts.add(new Cashout(localId, string(item, "customerID"), string(item, "date"),
                        item.get("credits").getAsDouble()));
            }
        }
        return status("success");
    }
}

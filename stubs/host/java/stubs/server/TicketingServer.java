// Replacement for the company's ticketing server, written from the app's LoginApi, CompanyApi and
// the models they carry (not from any server of the company): an HTTP server on loopback serving
// the API under /api/5.5/ from a data file (see ServerData). It signs users in with session
// tokens, serves the events of the user's company (an account can be moved to another), pages
// tickets and guest data by time, and keeps the admissions and guest attendance the app uploads.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class TicketingServer {

    private static final String ApiPath = "/api/5.5/";
    private static final int DefaultTicketLimit = 256;
    private static final int DefaultGuestLimit = 100;

    /** What the app uploaded to tickets/admit, one entry per ticket sent. */
    public static class Admission {
        public final String eventId;
        public final String barcode;
        /** the scanner's user id */
        public final String scannedBy;
        public final String scannedOn;
        /** "admitted", "already-scanned" or "invalid-barcode" */
        public final String result;

        Admission(String eventId, String barcode, String scannedBy, String scannedOn, String result) {
            this.eventId = eventId;
            this.barcode = barcode;
            this.scannedBy = scannedBy;
            this.scannedOn = scannedOn;
            this.result = result;
        }
    }

    /** One call: the query parameters, the JSON body and, past the session check, the user. */
    public static class Request {
        public final Map<String, String> query;
        public final JsonElement body;
        public ServerData.User user;

        Request(Map<String, String> query, JsonElement body) {
            this.query = query;
            this.body = body;
        }
    }

    public static class Reply {
        final int status;
        final Object body;
        final Map<String, String> headers = new LinkedHashMap<>();

        public Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public interface Handler {
        Reply handle(Request request);
    }

    private final ServerData data;
    /** NFC pairings, their confirmations and the cash-outs (tickets/pair...). */
    public final Pairings pairings;
    private final Gson gson = new Gson();
    /** "METHOD path" (path below /api/5.5/) to its handler */
    private final Map<String, Handler> routes = new HashMap<>();
    /** routes that answer without a Session-Token */
    private final List<String> openRoutes = new ArrayList<>();
    /** session token to the signed-in user; one session per user */
    private final Map<String, ServerData.User> sessions = new HashMap<>();
    private final List<Admission> admissions = new ArrayList<>();
    /** ids of the guests whose attendance the app uploaded, first upload first */
    private final Set<String> attendanceGuests = new LinkedHashSet<>();
    private HttpServer httpServer;
    private int port;

    private TicketingServer(ServerData data) {
        this.data = data;
        pairings = new Pairings(this, data);
        openRoute("GET", "login", this::login);
        route("GET", "events", this::events);
        route("GET", "tickets", this::tickets);
        route("POST", "tickets/admit", this::admitTickets);
        route("POST", "guestdata", this::guestData);
        route("PUT", "guestdata", this::putGuestData);
    }

    /** Loads the data file and listens on a free loopback port. */
    public static TicketingServer start(File dataFile) throws IOException {
        TicketingServer server = new TicketingServer(ServerData.load(dataFile));
        server.listen(0);
        return server;
    }

    /** The API base URL, as typed into the login screen's local server field. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port + ApiPath;
    }

    /** Stops answering, as in an outage; data, sessions and records are kept. */
    public void stop() {
        httpServer.stop(0);
    }

    /** Answers again on the same port after stop(), with everything it had. */
    public void restart() throws IOException {
        listen(port);
    }

    /** A route that needs a valid Session-Token. */
    void route(String method, String path, Handler handler) {
        routes.put(method + " " + path, handler);
    }

    void openRoute(String method, String path, Handler handler) {
        route(method, path, handler);
        openRoutes.add(method + " " + path);
    }

    public synchronized List<Admission> admissions() {
        return new ArrayList<>(admissions);
    }

    /** Moves a user's account to another company of the data, as the company's admins would. */
    public synchronized void moveUser(String login, String companyId) {
        data.userWithLogin(login).companyId = companyId;
    }

    public synchronized List<String> attendanceGuests() {
        return new ArrayList<>(attendanceGuests);
    }

    public synchronized int guestAttended(String guestId) {
        return data.guest(guestId).attended;
    }

    private void listen(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext(ApiPath, this::exchange);
        httpServer.start();
        this.port = httpServer.getAddress().getPort();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(ApiPath.length());
            String key = exchange.getRequestMethod() + " " + path;
            Request request = new Request(parseQuery(exchange.getRequestURI().getRawQuery()), readBody(exchange.getRequestBody()));
            synchronized (this) {
                Handler handler = routes.get(key);
                if (handler == null) {
                    reply = new Reply(404, error("no such endpoint " + key));
                } else if (!openRoutes.contains(key)
                        && (request.user = sessions.get(exchange.getRequestHeaders().getFirst("Session-Token"))) == null) {
                    reply = new Reply(401, error("unauthorised"));
                } else {
                    reply = handler.handle(request);
                }
            }
        } catch (RuntimeException e) {
            // A request this server cannot read (missing field, wrong type, bad time).
            reply = new Reply(400, error(String.valueOf(e.getMessage())));
        }
        byte[] bytes = gson.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static JsonElement readBody(InputStream in) throws IOException {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return text.isEmpty() ? null : JsonParser.parseString(text);
    }

    private static JsonObject error(String message) {
        JsonObject object = new JsonObject();
        object.addProperty("error", message);
        return object;
    }

    private static int intParameter(String value, int byDefault) {
        return value == null ? byDefault : Integer.parseInt(value);
    }

    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    // GET login?login&pass&resellerId
    private Reply login(Request request) {
        ServerData.User user = data.userWithLogin(String.valueOf(request.query.get("login")));
        String pass = request.query.get("pass");
        if (user == null || pass == null || !data.company(user.companyId).resellerId.equals(request.query.get("resellerId"))
                || !DigestUtils.sha256Hex(user.passwordSalt + pass).equals(user.passwordHash)) {
            return new Reply(401, error("wrong credentials"));
        }
        // A new sign-in ends the user's earlier session.
        sessions.values().remove(user);
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);

        JsonObject body = new JsonObject();
        body.addProperty("id", user.id);
        body.addProperty("name", user.name);
        body.addProperty("login", user.login);
        body.addProperty("token", token);
        ServerData.Company company = data.company(user.companyId);
        body.addProperty("companyId", company.id);
        body.addProperty("companyName", company.name);
        body.addProperty("nfcKey", company.nfcKey);
        body.addProperty("passwordSalt", user.passwordSalt);
        body.addProperty("passwordHash", user.passwordHash);
        return new Reply(200, body);
    }

    // GET events: the company the session's user is in now and all its events
    private Reply events(Request request) {
        ServerData.Company company = data.company(request.user.companyId);
        List<ServerData.Event> events = new ArrayList<>();
        for (ServerData.Event event : data.events) {
            if (company.id.equals(event.companyId)) events.add(event);
        }
        JsonObject body = new JsonObject();
        body.addProperty("companyId", company.id);
        body.addProperty("companyName", company.name);
        body.addProperty("nfcKey", company.nfcKey);
        body.add("events", gson.toJsonTree(events));
        return new Reply(200, body);
    }

    // GET tickets?event-id&start-time&limit: the event's tickets changed after start-time,
    // oldest change first; the headers repeat the body's hasMore and listEndTime.
    private Reply tickets(Request request) {
        String eventId = request.query.get("event-id");
        if (data.event(eventId) == null) {
            return new Reply(404, error("no such event " + eventId));
        }
        String startTime = request.query.get("start-time");
        long since = ServerData.parseStamp(startTime);
        int limit = intParameter(request.query.get("limit"), DefaultTicketLimit);

        List<ServerData.Ticket> changed = new ArrayList<>();
        for (ServerData.Ticket ticket : data.tickets) {
            if (ticket.eventId.equals(eventId) && ticket.stamp > since) changed.add(ticket);
        }
        changed.sort(Comparator.comparingLong(ticket -> ticket.stamp));
        List<ServerData.Ticket> page = changed.subList(0, Math.min(limit, changed.size()));
        boolean hasMore = changed.size() > page.size();
        String listEndTime = page.isEmpty()
                ? (startTime != null ? startTime : ServerData.formatStamp(data.latestStamp()))
                : ServerData.formatStamp(page.get(page.size() - 1).stamp);

        JsonArray content = new JsonArray();
        for (ServerData.Ticket ticket : page) {
            content.add(ticketJson(ticket));
        }
        JsonArray questions = new JsonArray();
        if (!page.isEmpty()) {
            for (ServerData.Question question : data.dataCaptureQuestions) {
                if (question.eventId.equals(eventId)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", question.id);
                    item.addProperty("question", question.question);
                    questions.add(item);
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("total", changed.size());
        body.addProperty("hasMore", hasMore);
        body.addProperty("listEndTime", listEndTime);
        body.add("content", content);
        body.add("dataCaptureQuestions", questions);
        return new Reply(200, body)
                .header("X-TicketsHasMore", String.valueOf(hasMore))
                .header("X-TicketsListEndTime", listEndTime);
    }

    JsonObject ticketJson(ServerData.Ticket ticket) {
        JsonObject constant = new JsonObject();
        constant.addProperty("barcode", ticket.barcode);
        constant.addProperty("type", ticket.type);
        constant.addProperty("typeId", ticket.typeId);
        constant.addProperty("customerId", ticket.customerId);
        constant.addProperty("transactionId", ticket.transactionId);

        JsonObject stable = new JsonObject();
        stable.addProperty("validFrom", ticket.validFrom);
        stable.addProperty("validTo", ticket.validTo);
        stable.addProperty("price", ticket.price);
        stable.addProperty("customerName", ticket.customerName);
        stable.addProperty("passport", ticket.passport);
        stable.addProperty("nationalId", ticket.nationalId);
        stable.addProperty("dob", ticket.dob);
        stable.add("dataCaptureAnswers", gson.toJsonTree(ticket.dataCaptureAnswers == null
                ? Collections.emptyList() : ticket.dataCaptureAnswers));

        JsonObject variable = new JsonObject();
        variable.addProperty("status", ticket.status);
        if (ticket.scannedBy != null) {
            // The app shows who scanned a downloaded ticket, so the name goes out, not the id.
            variable.addProperty("scannedBy", data.userName(ticket.scannedBy));
        }
        Instant scannedOn = ServerData.parseScanTime(ticket.scannedOn);
        if (scannedOn != null) {
            variable.addProperty("scannedOn", ServerData.formatScanTime(scannedOn));
        }
        variable.addProperty("nfc-id", ticket.nfcId);

        JsonObject json = new JsonObject();
        json.addProperty("id", ticket.id);
        json.add("const", constant);
        json.add("stable", stable);
        json.add("variable", variable);
        return json;
    }

    // POST tickets/admit {"tickets":[{eventId, barcode, status, scannedOn, scannedBy}]}: a sold
    // ticket becomes scanned; a ticket scanned before keeps its first scan.
    private Reply admitTickets(Request request) {
        JsonArray results = new JsonArray();
        for (JsonElement element : request.body.getAsJsonObject().getAsJsonArray("tickets")) {
            JsonObject item = element.getAsJsonObject();
            String eventId = string(item, "eventId");
            String barcode = string(item, "barcode");
            String scannedBy = string(item, "scannedBy");
            String scannedOn = string(item, "scannedOn");
            ServerData.Ticket ticket = data.event(eventId) == null ? null : data.ticket(eventId, barcode);
            String result;
            if (ticket == null) {
                result = "invalid-barcode";
            } else if (!"sold".equals(ticket.status)) {
                result = "already-scanned";
            } else {
                Instant time = ServerData.parseScanTime(scannedOn);
                ticket.status = "scanned";
                ticket.scannedBy = scannedBy;
                ticket.scannedOn = time == null ? Instant.now().toString() : time.toString();
                ticket.stamp = data.nextStamp();
                result = "admitted";
            }
            admissions.add(new Admission(eventId, barcode, scannedBy, scannedOn, result));
            JsonObject itemResult = new JsonObject();
            itemResult.addProperty("barcode", barcode);
            itemResult.addProperty("status", result);
            results.add(itemResult);
        }
        JsonObject body = new JsonObject();
        body.add("tickets", results);
        return new Reply(200, body);
    }

    // POST guestdata {"events":[{id, syncData, limit}]}: per event, the guests changed after its
    // syncData (at most limit, oldest change first) and all its guest lists; eventsSync carries
    // the next syncData.
    private Reply guestData(Request request) {
        JsonArray eventsSync = new JsonArray();
        JsonArray guestLists = new JsonArray();
        JsonArray guests = new JsonArray();
        for (JsonElement element : request.body.getAsJsonObject().getAsJsonArray("events")) {
            JsonObject query = element.getAsJsonObject();
            String eventId = string(query, "id");
            if (data.event(eventId) == null) continue;
            String syncData = string(query, "syncData");
            long since = ServerData.parseStamp(syncData);
            int limit = query.has("limit") ? query.get("limit").getAsInt() : DefaultGuestLimit;

            List<ServerData.Guest> changed = new ArrayList<>();
            for (ServerData.Guest guest : data.guests) {
                if (guest.eventId.equals(eventId) && guest.stamp > since) changed.add(guest);
            }
            changed.sort(Comparator.comparingLong(guest -> guest.stamp));
            List<ServerData.Guest> page = changed.subList(0, Math.min(limit, changed.size()));
            for (ServerData.Guest guest : page) {
                guests.add(gson.toJsonTree(guest));
            }
            for (ServerData.GuestList guestList : data.guestLists) {
                if (guestList.eventId.equals(eventId)) guestLists.add(gson.toJsonTree(guestList));
            }
            JsonObject sync = new JsonObject();
            sync.addProperty("eventId", eventId);
            sync.addProperty("syncData", page.isEmpty()
                    ? (syncData != null ? syncData : ServerData.formatStamp(data.latestStamp()))
                    : ServerData.formatStamp(page.get(page.size() - 1).stamp));
            eventsSync.add(sync);
        }
        JsonObject content = new JsonObject();
        content.add("guestLists", guestLists);
        content.add("guests", guests);
        JsonObject body = new JsonObject();
        body.add("eventsSync", eventsSync);
        body.add("content", content);
        return new Reply(200, body);
    }

    // PUT guestdata {"guests":[{id, attended, attendedModification}]}: the newer attendance wins.
    private Reply putGuestData(Request request) {
        int updated = 0;
        for (JsonElement element : request.body.getAsJsonObject().getAsJsonArray("guests")) {
            JsonObject item = element.getAsJsonObject();
            ServerData.Guest guest = data.guest(string(item, "id"));
            String modification = string(item, "attendedModification");
            if (guest != null) attendanceGuests.add(guest.id);
            if (guest != null && data.event(guest.eventId) != null
                    && ServerData.isNewer(modification, guest.attendedModification)) {
                guest.attended = item.get("attended").getAsInt();
                guest.attendedModification = modification;
                guest.stamp = data.nextStamp();
                updated++;
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("updated", updated);
        return new Reply(200, body);
    }
}

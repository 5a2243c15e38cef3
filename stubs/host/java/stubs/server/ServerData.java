// Replacement for the company's ticketing server (its data), written from the app's LoginApi,
// CompanyApi and the models they carry: the companies with their users and events, the tickets,
// data-capture questions, guest lists and guests, read from a JSON file, and what the app sends back.
package stubs.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

class ServerData {

    static class Company {
        String id;
        String name;
        String nfcKey;
        String resellerId;
    }

    static class User {
        String id;
        /** the company the account belongs to; the server can move it to another */
        String companyId;
        String name;
        String login;
        String passwordSalt;
        /** lowercase hex SHA-256 of passwordSalt followed by the password */
        String passwordHash;
    }

    static class Event {
        String id;
        String companyId;
        String name;
        String start;
        String end;
        String venue;
        String scanMode;
    }

    static class Question {
        String id;
        String eventId;
        String question;
    }

    static class Answer {
        String id;
        String answer;
    }

    static class Ticket {
        String id;
        String eventId;
        String barcode;
        String type;
        String typeId;
        String customerId;
        String transactionId;
        String price;
        String customerName;
        String passport;
        String nationalId;
        String dob;
        String validFrom;
        String validTo;
        /** "sold" or "scanned" */
        String status;
        /** id of the user who scanned it */
        String scannedBy;
        String scannedOn;
        /** card UID as upper-case hex with no separators */
        String nfcId;
        /** credits bought with the ticket, loaded onto the card it is paired with */
        double credits;
        List<Answer> dataCaptureAnswers;
        /** when the ticket last changed, from the clock; tickets are paged by it */
        transient long stamp;
    }

    static class GuestList {
        String id;
        String eventId;
        String name;
        String description;
    }

    static class Guest {
        String id;
        String eventId;
        String guestListId;
        String name;
        String surname;
        int numOfGuests;
        String price;
        int attended;
        String registrationStatus;
        String registeredBy;
        String notes;
        String attendedModification;
        String modificationDate;
        /** when the guest last changed, from the clock; guests are paged by it */
        transient long stamp;
    }

    List<Company> companies = new ArrayList<>();
    List<User> users = new ArrayList<>();
    List<Event> events = new ArrayList<>();
    List<Question> dataCaptureQuestions = new ArrayList<>();
    List<Ticket> tickets = new ArrayList<>();
    List<GuestList> guestLists = new ArrayList<>();
    List<Guest> guests = new ArrayList<>();

    /** last stamp handed out, in milliseconds; every change gets a later one */
    private transient long lastStamp;

    static ServerData load(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ServerData data = new Gson().fromJson(reader, ServerData.class);
            for (Ticket ticket : data.tickets) {
                ticket.stamp = data.nextStamp();
            }
            for (Guest guest : data.guests) {
                guest.stamp = data.nextStamp();
            }
            return data;
        }
    }

    /** A time after every earlier stamp, so paging by stamp neither skips nor repeats a row. */
    long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    long latestStamp() {
        return lastStamp;
    }

    Company company(String companyId) {
        for (Company company : companies) {
            if (company.id.equals(companyId)) return company;
        }
        return null;
    }

    User userWithLogin(String login) {
        for (User user : users) {
            if (user.login.equals(login)) return user;
        }
        return null;
    }

    String userName(String userId) {
        for (User user : users) {
            if (user.id.equals(userId)) return user.name;
        }
        return userId;
    }

    Event event(String eventId) {
        for (Event event : events) {
            if (event.id.equals(eventId)) return event;
        }
        return null;
    }

    Ticket ticket(String eventId, String barcode) {
        for (Ticket ticket : tickets) {
            if (ticket.eventId.equals(eventId) && ticket.barcode.equals(barcode)) return ticket;
        }
        return null;
    }

    Guest guest(String guestId) {
        for (Guest guest : guests) {
            if (guest.id.equals(guestId)) return guest;
        }
        return null;
    }

    // Paging marks (ticket start-time, guest syncData): UTC with milliseconds.
    static String formatStamp(long stamp) {
        return Instant.ofEpochMilli(stamp).toString();
    }

    /** Long.MIN_VALUE for no mark; IllegalArgumentException for one this server did not give. */
    static long parseStamp(String mark) {
        if (mark == null) return Long.MIN_VALUE;
        try {
            return Instant.parse(mark).toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("bad time " + mark);
        }
    }

    /**
     * Scan times as the app reads and writes them: seconds and a numeric offset, "+0000" or
     * "+00:00" (or "Z").
     */
    static String formatScanTime(Instant time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(java.util.Date.from(time));
    }

    static Instant parseScanTime(String text) {
        if (text == null) return null;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text).toInstant();
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /** Attendance times compare as instants; a missing one is older than any other. */
    static boolean isNewer(String candidate, String current) {
        if (candidate == null) return false;
        if (current == null) return true;
        try {
            return Instant.parse(candidate).isAfter(Instant.parse(current));
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}

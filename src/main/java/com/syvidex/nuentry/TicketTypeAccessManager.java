/*
 * Keeps, per event, a set of blocked ticket type ids in private SharedPreferences, using the event
 * id as the key. initWithEventId must run first: it sets that key and loads the stored set into
 * memory. toggleTicketTypeId flips one type and writes the whole set back. A type is active
 * whenever it is absent from the set.
 */
package com.syvidex.nuentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class TicketTypeAccessManager {
    public static final String BlockedTicketTypesIdentifier = "com.syvidex.blocked";
    String eventId;

    private Set<String> blockedTicketTypes = new HashSet<>();

    public void initWithEventId(String eventId) {
        this.eventId = eventId;
        blockedTicketTypes = loadBlockedTicketTypes();
    }

    /**
     * Example: with the set empty, toggling a type blocks it, and toggling it again unblocks it;
     * each call persists the set.
     */
    public void toggleTicketTypeId(String ticketTypeId) {
        if (isTicketTypeIdActive(ticketTypeId)) {
            blockedTicketTypes.add(ticketTypeId);
        } else {
            blockedTicketTypes.remove(ticketTypeId);
        }
        persistBlockedTicketTypes();
    }

    // positive is active, do not confuse with blocked list
    public boolean isTicketTypeIdActive(String ticketTypeId) {
        return blockedTicketTypes.contains(ticketTypeId) ? false : true;
    }

    private Set<String> loadBlockedTicketTypes() {
        SharedPreferences prefs = getSharedPreferences();

        Set<String> defaultV = new HashSet<>();
        Set<String> value = prefs.getStringSet(preferenceKey(), defaultV);
        // Copied because the set returned by getStringSet must not be modified, and this one is
        // later edited in place.
        return new HashSet<>(value);
    }

    private String preferenceKey() {
        return eventId;
    }

    private void persistBlockedTicketTypes() {
        SharedPreferences prefs = getSharedPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        if (editor.putStringSet(preferenceKey(), blockedTicketTypes).commit() == false) {
            Log.e("tickets", "error saving blocked ticket types");
        }
    }

    private SharedPreferences getSharedPreferences() {
        SharedPreferences prefs = App.getContext().getSharedPreferences(BlockedTicketTypesIdentifier , Context.MODE_PRIVATE);
        return prefs;
    }
}

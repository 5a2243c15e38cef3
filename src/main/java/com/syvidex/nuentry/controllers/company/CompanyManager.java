/*
 * Runs one company's work for a signed-in user: its database, network session, upload and download
 * managers, and one EventManager per event. setupWithCompanyIdAndUser must be called first. It
 * builds these objects, loads stored events, and starts a Handler loop that every 100 ms ticks
 * each registered PeriodicOperation and then each EventManager. The four sync operations are
 * registered only when the database delivers the stored events. updateEvents reconciles the
 * EventManager map with a new event list. Broadcasts go out only while this instance is the user's
 * current company manager, and finalizeWork stops the loop.
 */
package com.syvidex.nuentry.controllers.company;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.EventTimestamped;
import com.syvidex.nuentry.controllers.bundle.TicketAndGuestSummary;
import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.controllers.events.EventsDownloadManager;
import com.syvidex.nuentry.controllers.events.guests.GuestListSummary;
import com.syvidex.nuentry.controllers.events.guests.GuestUploadManager;
import com.syvidex.nuentry.controllers.network.CompanySessionManager;
import com.syvidex.nuentry.controllers.network.api.guest.EventGuestDataQuery;
import com.syvidex.nuentry.controllers.network.api.guest.EventSync;
import com.syvidex.nuentry.controllers.network.api.guest.Guest;
import com.syvidex.nuentry.controllers.user.User;
import com.syvidex.nuentry.controllers.user.UserManager;
import com.syvidex.nuentry.helpers.ArrayListHelper;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.helpers.UniqueId;
import com.syvidex.nuentry.models.UpdateResult;
import com.syvidex.nuentry.models.notifications.NotificationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompanyManager {

    private final static double TimerInterval = 0.1;
    private final static double TimerIntervalTolerance = 0.02;

    /**
     * These are keys into operations, and each key maps to a list of operations registered under
     * that name.
     */
    private static final String EventsDownloadOperation = "EventsDownloadOperation";
    private static final String GuestDataDownloadOperation = "GuestDataDownloadOperation";
    private static final String GuestsUploadOperation = "GuestsUploadOperation";
    private static final String TicketsUploadOperation = "TicketsUploadOperation";
    private static final String UsersOperation = "UsersOperation";

    private String token;
    private String identifier;
    private String server;
    private String serverIdentifier;
    private UserManager userManager;

    private CompanySessionManager companySessionManager;

    private EventsDownloadManager eventsDownloadManager;
    private GuestDataDownloadManager guestDataDownloadManager;

    private GuestUploadManager guestUploadManager;
    private TicketUploadManager ticketUploadManager;
    /**
     * Keyed by event id; setupEventManagersForEvents drops any entry whose manager is absent from
     * the latest event list.
     */
    private HashMap<String, EventManager> eventManagers ;

    /**
     * Maps each operation name to the operations registered under it; onTimer, onConnectionIsBack
     * and forceOperation all walk or read this map.
     */
    private HashMap<String, List<PeriodicOperation>> operations ;

    private CompanyDatabase database;
    private EventManager currentEventManager ;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object, and every tick runs on that thread.
     */
    Handler handler = new Handler();
    /**
     * Volatile so that a result set on one thread is seen by readers on another.
     */
    private volatile UpdateResult lastEventsUpdateResult = UpdateResult.NOT_YET_UPDATED;


    public CompanyManager(UserManager userManager) {
        this.userManager = userManager;
        this.operations = new HashMap<>();
        this.eventManagers = new HashMap<>();
    }

    /**
     * Returns the company's unique id, which is built from the company identifier and the user's
     * server identifier and also names the database. The session and database are created before
     * the upload managers because both are passed into them.
     */
    public String setupWithCompanyIdAndUser(String identifier, User user) {

        final String server = user.getServer();

        String uniqueId = UniqueId.company(identifier, user.getServerIdentifier());

        this.identifier = identifier;
        this.server = server;
        this.serverIdentifier = user.getServerIdentifier();
        this.token = user.getToken();
        this.companySessionManager = new CompanySessionManager(server, this);
        this.database = new CompanyDatabase(uniqueId);
        this.guestUploadManager = new GuestUploadManager(companySessionManager, database);
        this.ticketUploadManager = new TicketUploadManager(companySessionManager, database);
        this.eventsDownloadManager = new EventsDownloadManager(this);
        this.guestDataDownloadManager = new GuestDataDownloadManager(this);

        // Loading is asynchronous: the timer and the users operation start at once, while the sync
        // operations wait for the database callback.
        populateEventsFromDatabase();
        setupPeriodicOperations();
        setupReachability();
        return uniqueId;
    }

    private void setupReachability() {

    }


    /**
     * Only operations whose previous run failed are asked to run at once; the rest keep their
     * schedule.
     */
    public void onConnectionIsBack() {
        for (HashMap.Entry<String, List<PeriodicOperation>> entry : this.operations.entrySet()) {
            List<PeriodicOperation> operations = entry.getValue();
            for (PeriodicOperation operation : operations) {
                operation.requestInstantExecutionIfPreviousFailed();
            }
        }
    }



    private void populateEventsFromDatabase() {
        this.database.getEventsWithCompletion(new Completion<List<EventTimestamped>>() {
            @Override
            public void run(List<EventTimestamped> events) {
                // Events are applied first, so their managers exist before the four sync
                // operations are registered and begin ticking.
                updateEvents(events);
                addEventsDownloadOperation();
                addGuestDataDownloadOperation();
                addGuestsUploadOperation();
                addTicketsUploadOperation();
            }
        });
    }

    /**
     * Reconciles the managers with the given list, then broadcasts SUCCESS with the ids of exactly
     * those events.
     */
    public void updateEvents(List<EventTimestamped> events) {
        setupEventManagersForEvents(events);
        postNotificationEventsUpdateWithResultEventIds(NotificationResult.SUCCESS, eventIdentifiersFromEvents(events));
    }

    @NonNull
    private ArrayList eventIdentifiersFromEvents(List<EventTimestamped> events) {
        ArrayList<String> identifiers = new ArrayList<>();
        for (EventTimestamped eventTimestamped : events) {
            identifiers.add(eventTimestamped.getIdentifier());
        }
        return identifiers;
    }


    /**
     * currentTime is wall-clock time in seconds; for example, 12345 ms becomes 12.345. Every
     * operation ticks before any EventManager does.
     */
    private void onTimer(double currentTime) {
        for (HashMap.Entry<String, List<PeriodicOperation>> entry : this.operations.entrySet()) {
            List<PeriodicOperation> operations = entry.getValue();
            for (PeriodicOperation operation : operations) {
                // Null entries are skipped, so a setup method that returns null does not stop the
                // loop.
                if (operation != null) {
                    operation.tick(currentTime);
                }
            }
        }

        for (HashMap.Entry<String, EventManager> entry : this.eventManagers.entrySet()) {
            EventManager eventManager = entry.getValue();
            eventManager.tick(currentTime);
        }
    }


    private void setupPeriodicOperations() {
        setupTimer();
        setupUsersOperation();
    }


    private void addEventsDownloadOperation() {
         PeriodicOperation operation = this.eventsDownloadManager.setupEventsDownloadOperation();
         // addToOptionalArray receives the current list, which is null the first time, and its
         // result replaces the map entry.
         this.operations.put(EventsDownloadOperation, ArrayListHelper.addToOptionalArray(this.operations.get(EventsDownloadOperation), operation));
    }


    private void addGuestDataDownloadOperation() {
        PeriodicOperation operation = this.guestDataDownloadManager.setupGuestDataDownloadOperation();
        this.operations.put(GuestDataDownloadOperation, ArrayListHelper.addToOptionalArray(this.operations.get(GuestDataDownloadOperation), operation));
    }


    private void addGuestsUploadOperation() {
        PeriodicOperation operation = this.guestUploadManager.setupGuestsUploadOperation();
        this.operations.put(GuestsUploadOperation, ArrayListHelper.addToOptionalArray(this.operations.get(GuestsUploadOperation), operation));
    }


    private void addTicketsUploadOperation() {
        PeriodicOperation operation = this.ticketUploadManager.setupTicketsUploadOperation();
        this.operations.put(TicketsUploadOperation, ArrayListHelper.addToOptionalArray(this.operations.get(TicketsUploadOperation), operation));
    }


    private void setupUsersOperation() {
        PeriodicOperation operation = new PeriodicOperation();
         // The operation is retried 0.5 after a failed run and repeated 200 after a successful
         // one, in the same units as the tick time, which is in seconds.
         operation.setDelayAfterFailedExecution(0.5);
         operation.setDelayAfterSuccessfulExecution(200.0);
         this.operations.put(UsersOperation, ArrayListHelper.addToOptionalArray(this.operations.get(UsersOperation), operation));
    }



    /**
     * A new id gets a fresh EventManager set up with the shared session and database, and a known
     * id has its manager updated with the new event. Then each manager whose id is missing from
     * the list is deactivated and removed through the iterator, which avoids a
     * ConcurrentModificationException. Example: with managers A and B and events B and C, C is
     * created, B is updated, and A is set inactive and removed.
     */
    private void setupEventManagersForEvents(List<EventTimestamped> events) {
        for (EventTimestamped eventTimestamped : events) {
            if (this.eventManagers.get(eventTimestamped.getIdentifier()) == null) {
                this.eventManagers.put(eventTimestamped.getIdentifier(), new EventManager());
                this.eventManagers.get(eventTimestamped.getIdentifier()).setupWithEventAndCompanySessionManagerAndDatabase(eventTimestamped, this.companySessionManager, this.database);
            } else {
                this.eventManagers.get(eventTimestamped.getIdentifier()).updateWithEvent(eventTimestamped.getEvent());
            }
        }

        List<String> eventIdentifiers = eventIdentifiersFromEvents(events);
        Iterator<Map.Entry<String, EventManager>> it = this.eventManagers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, EventManager> entry = it.next();
            EventManager eventManager = entry.getValue();
            if (eventIdentifiers.contains(eventManager.getIdentifier()) == false) {
                eventManager.setActive(false);
                it.remove();
            } else {
                eventManager.setActive(true);
            }
        }
    }

    private void setupTimer() {
        handler.post(runnableCode);
    }

    /**
     * Re-posts itself after 100 ms, so the loop keeps running until finalizeWork removes it;
     * Math.round(100) is just 100.
     */
    private Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            Date date  = new Date();
            onTimer(date.getTime() / (double)1000);
            handler.postDelayed(runnableCode, Math.round(100));
        }
    };

    /**
     * removeCallbacks drops the pending tick so the loop ends; the managers are cleared without
     * being set inactive.
     */
    public void finalizeWork() {
        this.companySessionManager.finalizeWork();
        this.ticketUploadManager.finalizeWork();
        handler.removeCallbacks(runnableCode);
        database.finalizeWork();
        this.eventManagers.clear();
    }

    /**
     * Returns a fresh list of the user-visible events sorted by start time, earliest first, so
     * sorting never touches the map.
     */
    public List<EventTimestamped> getEvents() {
        List<EventTimestamped> events = getActiveEvents();
        Collections.sort(events, new Comparator<EventTimestamped>() {
            @Override
            public int compare(EventTimestamped o1, EventTimestamped o2) {
            return o1.getStart().compareTo(o2.getStart());
            }
        });
        return events;
    }

    private List<EventTimestamped> getActiveEvents() {
        List<EventTimestamped> events = new ArrayList<>();
        for (EventManager em : this.eventManagers.values()) {
            if (em.isVisibleToUser()) {
                events.add(em.getEventTimestamped());
            }
        }
        return events;
    }

    public String getIdentifier() {
        return this.identifier;
    }


     public String getToken() {
        return this.token;
    }

    public CompanySessionManager getCompanySessionManager() {
        return this.companySessionManager;
    }

     public void postNotificationEventsUpdateWithResult(NotificationResult error) {
        postNotificationEventsUpdateWithResultEventIds(error, null);
    }

    /**
     * Broadcasts locally only when this is the user's current company manager; eventIds is null
     * when this is reached through postNotificationEventsUpdateWithResult.
     */
    private void postNotificationEventsUpdateWithResultEventIds(NotificationResult error , ArrayList<String> eventIds) {
        if (this.userManager.getCurrentCompanyManager() == this) {
            // Listeners read the result under notificationResult and the id list under
            // eventIdentifiers.
            Intent intent = new Intent("com.syvidex.events.update");
            intent.putExtra("notificationResult", error);
            intent.putExtra("eventIdentifiers", eventIds);
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
        }
    }

    public CompanyDatabase getDatabase() {
        return this.database;
    }

    /**
     * Returns the live map, so a caller's changes affect reconciliation and ticking.
     */
    public HashMap<String, EventManager> getEventManagers() {
        return eventManagers;
    }


    /**
     * With no current event selected, nothing happens and the completion is never called.
     */
    public void ticketSummaryForCurentEvent(Completion<TicketAndGuestSummary> completion) {
        if (this.currentEventManager != null) {
            String eventId = this.currentEventManager.getIdentifier();
            this.database.ticketSummaryForEventId(eventId, completion);
        }
    }

    /**
     * Requires selectCurrentEventId to have matched a manager first, because currentEventManager
     * is dereferenced without a check.
     */
    public void getGuestListsForCurrentEventWithCompletionBlock(Completion<List<GuestListSummary>> completionBlock) {
        String eventId = this.currentEventManager.getIdentifier();
        this.database.getGuestListsSummaryForEventId(eventId, completionBlock);
    }

    public void forceEventsUpdate() {
        forceOperation(EventsDownloadOperation);
    }

    public void forceTicketsUpload() {
        forceOperation(TicketsUploadOperation);
    }

    public void forceGuestsUpload() {
        forceOperation(GuestsUploadOperation);
    }

    /**
     * The operations are registered only after events load from the database; until then there
     * is nothing to force, and each one runs on its first tick anyway.
     */
    private void forceOperation(String name) {
        List<PeriodicOperation> operations = this.operations.get(name);
        if (operations != null) {
            // Only the first operation registered under the name is forced.
            operations.get(0).requestInstantExecution();
        }
    }

    public void didBecomeCurrent() {
        postNotificationEventsUpdateWithResult(NotificationResult.SUCCESS);
    }

     /**
      * An unknown id leaves no current event, since the map returns null for it.
      */
     public void selectCurrentEventId(String eventId) {
        this.currentEventManager = this.eventManagers.get(eventId);
    }

    /**
     * Null means no manager exists for that id; it does not mean zero progress.
     */
    public Float ticketDownloadProgressForEventId(String eventId) {
        EventManager eventManager = this.eventManagers.get(eventId);
        if (eventManager == null) {
            return null;
        } else {
            return eventManager.getTicketsDownloadProgress();
        }
    }

    /**
     * Sync data for events that have no manager is ignored.
     */
    public void updateEventsGuestListSync(List<EventSync> eventsSync) {
        for (EventSync eventSync : eventsSync) {
            EventManager eventManager = this.eventManagers.get(eventSync.getEventId());
            if (eventManager != null) {
                eventManager.setGuestListSyncData(eventSync.getSyncData());
            }
        }
    }

    /**
     * Builds one query per managed event, each carrying that event's stored guest-list sync value
     * and the same limit; the order follows the HashMap and is unspecified.
     */
    public List<EventGuestDataQuery> getEventsGuestDataQueriesWithLimit(int limit) {
        List<EventGuestDataQuery> eventSyncList = new ArrayList<>();
        for (String eventId : this.eventManagers.keySet()) {
            String guestListSyncData = this.eventManagers.get(eventId).getEventTimestamped().getGuestListSync();
            String identifier = this.eventManagers.get(eventId).getEventTimestamped().getIdentifier();
            EventGuestDataQuery eventSync = new EventGuestDataQuery(identifier , guestListSyncData , limit);
            eventSyncList.add(eventSync);
        }
        return  eventSyncList;
    }

    /**
     * The upload is forced whatever the save reports, since the flag is not checked.
     */
    public void saveGuestAttended(Guest guest) {
        this.database.saveGuestAttended(guest, new Completion<Boolean>() {
            @Override
            public void run(Boolean successful) {
                forceGuestsUpload();
            }
        });
    }

    /**
     * Uses the same guard as the events broadcast: only the current company manager notifies
     * listeners.
     */
    public void postNotificationGuestDataUpdated() {
        if (this.userManager.getCurrentCompanyManager() == this) {
            Intent intent = new Intent("com.syvidex.guestdata.update");
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
        }
    }

    public EventManager getCurrentEventManager() {
        return currentEventManager;
    }

    public UpdateResult getLastEventsUpdateResult() {
        return lastEventsUpdateResult;
    }

    public void setLastEventsUpdateResult(UpdateResult lastEventsUpdateResult) {
        this.lastEventsUpdateResult = lastEventsUpdateResult;
    }
}

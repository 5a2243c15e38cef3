/*
 * Queues downloaded ticket pages in arrival order, parses each in the background and saves them to
 * the event one at a time, always from the head of the queue. addBundle accepts a bundle only if
 * its start time matches the event's stored download time, then moves that time to the bundle's
 * list end, which chains pages together. Parse and save completions both return to the main thread
 * and call onBufferItemAvailable, which saves the head and posts progress. A parse or save failure
 * rewinds the download time to the head's start and discards the queue.
 */
package com.syvidex.nuentry.models.tickets.download;

import android.util.Log;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.controllers.network.api.ticket.TicketsResponse;
import com.syvidex.nuentry.models.notifications.NotificationResult;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class TicketBundlesBuffer{
    /**
     * isFull reports true once five bundles are queued; addBundle does not check it.
     */
    private static final int MaxBufferCount = 5;

    private final EventManager eventManager;
    private final ExecutorService executor;

    private final ArrayList<TicketsBundle> buffer;
    /**
     * Set while a save runs on the executor, so parse completions that arrive meanwhile cannot
     * start a second save; cleared on the main thread when that save ends.
     */
    private boolean savingTicketInProgress;
    /**
     * Fraction saved so far in a multi-page download; null after a download that had only one
     * page.
     */
    private Float ticketsDownloadProgress;
    /**
     * Tickets saved from earlier pages; null until the first page that reports more pages follows,
     * and reset to null after the last page.
     */
    private Integer ticketsDownloadedCount;

    public TicketBundlesBuffer(EventManager eventManager, ExecutorService executor) {
        this.eventManager = eventManager;
        this.executor = executor;
        this.savingTicketInProgress = false;
        this.buffer = new ArrayList<>();
    }

    public boolean isFull(){
        return buffer.size() >= MaxBufferCount;
    }

    /**
     * Both times null counts as a match; otherwise the bundle's start must equal the event's
     * current download time exactly.
     */
    private boolean bundleStartTimeCorrect(TicketsBundle bundle)
    {
        boolean startTimeCorrect = false;

        String startTime = eventManager.getEventTimestamped().getTicketDownloadTime();

        if (bundle.getStartTime() == null && startTime == null) {
            startTimeCorrect = true;
        }
        else if (bundle.getStartTime() != null && bundle.getStartTime().equals(startTime)) {
            startTimeCorrect = true;
        }

        return startTimeCorrect;
    }

    public void addBundle(TicketsBundle bundle) {
        // A bundle that does not continue from the stored download time is dropped without notice.
        if (!bundleStartTimeCorrect(bundle)) {
            return;
        }

        buffer.add(bundle);
        // Moving the time forward before parsing means the next accepted bundle must start where
        // this one's list ends.
        eventManager.getEventTimestamped().setTicketDownloadTime(bundle.getListEndTime());
        bundle.parseWithExecutorAndCompletion(executor, new Runnable() {
            @Override
            public void run() {
                onBufferItemAvailable();
            }
        });
    }

    private TicketsBundle firstBundleFromBuffer(){
        TicketsBundle bundle = null;
        if(buffer.size() > 0){
            bundle = buffer.get(0);
        }
        return bundle;
    }

    private void removeFirstBundleFromBuffer(){
        if(buffer.size() > 0){
            buffer.remove(0);
        }
    }

    private void onBufferItemAvailable(){
        if(savingTicketInProgress){
            return;
        }

        TicketsBundle bundle = firstBundleFromBuffer();

        // The head may still be parsing, with no response and no error yet; its own completion
        // calls back here later, which keeps saves in arrival order.
        if(bundle == null){
            return;
        }

        if(bundle.getError() != null) {
            // A parse failure discards this bundle and every bundle queued after it.
            resetBuffer();
        }
        else if(bundle.getResponse() != null) {

            final TicketsResponse response = bundle.getResponse();

            final boolean hasMore = response.hasMore();

            // Pages with neither tickets nor data-capture questions are skipped without a save,
            // and the next bundle is tried at once.
            if (response.getContent().size() == 0 && response.getDataCaptureQuestions().size() == 0) {
                removeFirstBundleFromBuffer();
                onBufferItemAvailable();
                return;
            }

            savingTicketInProgress = true;

            final int total = response.getTotal();
            final int count = response.getContent().size();

            Runnable operation = new Runnable() {
                @Override
                public void run() {
                    final boolean success = eventManager.saveTickets(response);
                    App.getInstance().runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                removeFirstBundleFromBuffer();
                                if (hasMore) {
                                    if (ticketsDownloadedCount == null) {
                                        ticketsDownloadedCount = 0;
                                    }
                                    // total counts tickets from this page onward: with 100 already
                                    // saved, a page of 100 reporting total 900 gives
                                    // (100+100)/(100+900) = 0.2.
                                    float countOverall = ticketsDownloadedCount + count;
                                    float totalOverall = ticketsDownloadedCount + total;
                                    ticketsDownloadProgress = new Float(countOverall/totalOverall);
                                    ticketsDownloadedCount += count;
                                    // post notification about download progress
                                    eventManager.postNotificationTicketsDownloadWithResultAndProgress(NotificationResult.SUCCESS,
                                            ticketsDownloadProgress);
                                } else {
                                    // A non-null count means earlier pages were saved, so the last
                                    // page reports 1.0; a single-page download reports null
                                    // progress instead.
                                    if (ticketsDownloadedCount != null) {
                                        ticketsDownloadedCount = null;
                                        ticketsDownloadProgress = new Float(1.f);
                                        // post notification about download progress
                                        eventManager.postNotificationTicketsDownloadWithResultAndProgress(NotificationResult.SUCCESS,
                                                ticketsDownloadProgress);
                                    } else {
                                        ticketsDownloadProgress = null;
                                        // post notification about download is complete, progress = null
                                        eventManager.postNotificationTicketsDownloadWithResultAndProgress(NotificationResult.SUCCESS,
                                                ticketsDownloadProgress);
                                    }
                                }
                                // Cleared before recursing, so the guard does not block the next
                                // parsed bundle.
                                savingTicketInProgress = false;
                                onBufferItemAvailable();
                            } else {
                                // After a failed save the queue is dropped and the download time
                                // rewound; no further bundle is tried.
                                resetBuffer();
                                savingTicketInProgress = false;
                            }
                        }
                    });
                }
            };
            executor.execute(operation);
        }
    }

    /**
     * Rewinds the event's download time to the head bundle's start so that range can be requested
     * again, then empties the queue; an empty queue leaves everything unchanged.
     */
    private void resetBuffer(){
        Log.e("DB", "RESET BUFFER");
        TicketsBundle bundle = firstBundleFromBuffer();
        if(bundle != null){
            eventManager.getEventTimestamped().setTicketDownloadTime(bundle.getStartTime());
            buffer.clear();
        }
    }

    public Float getTicketsDownloadProgress(){
        return ticketsDownloadProgress;
    }
}

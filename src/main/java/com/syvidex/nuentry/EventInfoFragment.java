/*
 * Builds the event details screen as one list of row objects shown by a RecyclerView: the event's
 * header facts, a tickets section and an optional guest lists section. setup() shows the event's
 * rows at once from empty summary lists, then updateData() asks the company manager for ticket and
 * guest summaries, and its callback replaces both lists and rebuilds every row through
 * updateAdapter(). Local broadcasts for event updates and ticket downloads trigger the same
 * reload, but only between onResume and onPause. Tapping a ticket row calls clickedTicketTypeId,
 * which asks for confirmation, flips that type's access on this device and redraws.
 */
package com.syvidex.nuentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvidex.nuentry.controllers.bundle.TicketAndGuestSummary;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.controllers.events.guests.GuestListSummary;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.info.CellGuestData;
import com.syvidex.nuentry.info.CellHeaderLargeData;
import com.syvidex.nuentry.info.CellHeaderSmallData;
import com.syvidex.nuentry.info.CellIconTwoFieldsData;
import com.syvidex.nuentry.info.CellTicketData;
import com.syvidex.nuentry.info.CellTicketTotalData;
import com.syvidex.nuentry.models.notifications.NotificationResult;
import com.syvidex.nuentry.models.tickets.check.TicketSummary;

import java.util.ArrayList;
import java.util.List;

public class EventInfoFragment extends Fragment {
    private EventInfoAdapter adapter;
    private RecyclerView recyclerView;
    private NUTEvent event;
    /**
     * Starts empty, so updateAdapter can run before the first summary arrives and simply adds no
     * ticket rows.
     */
    private List<TicketSummary> ticketSummaryArray = new ArrayList<>();
    /**
     * Holds the guest lists with the aggregate entry already moved to the end by
     * convertGuestListSummary.
     */
    private List<GuestListSummary> guestSummaryArray = new ArrayList<>();

    public EventInfoFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_info, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.event_info_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        setup();

        return view;
    }

    private void setup() {
        // Reads the current event once; later reloads refresh only the summaries, not this event.
        event = App.mainManager.getCompanyManager().getCurrentEventManager().getEventTimestamped().getEvent();

        // The adapter starts with no rows and is filled by updateAdapter before it is attached, so
        // the event details show while the summaries are still being fetched.
        adapter = new EventInfoAdapter(new ArrayList<Object>(), this);
        updateAdapter();
        recyclerView.setAdapter(adapter);

        // Called after the adapter exists because its callback calls updateAdapter, which writes
        // to the adapter.
        updateData();
    }

    private void updateData() {
        CompanyManager companyManager = App.mainManager.getCompanyManager();
        // With no company manager the summaries are never requested and the screen keeps only the
        // event rows.
        if (companyManager != null) {
            companyManager.ticketSummaryForCurentEvent(new Completion<TicketAndGuestSummary>() {
                @Override
                public void run(TicketAndGuestSummary t) {
                    ticketSummaryArray = t.ticketSummary;
                    // The guest list is reordered here so updateAdapter can treat every entry
                    // alike and still end with the total.
                    guestSummaryArray = convertGuestListSummary(t.guestListSummary);

                    updateAdapter();
                }
            });
        }
    }

    /**
     * Treats the first entry as the summary of all guest lists: it is renamed "Total" and moved to
     * the end, changing the given list in place. For [All, VIP, Press] the result is [VIP, Press,
     * Total]. An empty list is returned unchanged.
     */
    private List<GuestListSummary> convertGuestListSummary(List<GuestListSummary> guestListSummary) {
        if (guestListSummary.size() > 0) {
            GuestListSummary allGuestList = guestListSummary.get(0);
            allGuestList.name = "Total";
            guestListSummary.remove(0);
            guestListSummary.add(allGuestList);
        }
        return guestListSummary;
    }

    /**
     * Rebuilds the full row list from the current event and summaries on each call; it does not
     * patch existing rows. Row order is header, start, end, venue, scanning mode, tickets header,
     * ticket rows, then guest list rows.
     */
    private void updateAdapter() {
        EventManager eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
        String scanningMode = eventManager.getScanModeLabel();

        ArrayList<Object> data = new ArrayList<>();

        data.add(new CellHeaderLargeData(event.getName()));
        data.add(new CellIconTwoFieldsData(R.drawable.icon_date_l, "Start date", TimeHelper.localDateTimeWithDayName(event.getStart())));
        data.add(new CellIconTwoFieldsData(R.drawable.icon_date_l, "End date", TimeHelper.localDateTimeWithDayName(event.getEnd())));
        data.add(new CellIconTwoFieldsData(R.drawable.icon_map_l, "Venue", event.getVenue()));
        data.add(new CellIconTwoFieldsData(R.drawable.icon_ticket, "Scanning mode", scanningMode));

        data.add(new CellHeaderSmallData("Tickets"));

        //tickets section
        int i;
        // The loop counter is declared outside so the guest list loop below can reuse it.
        for (i = 0; i < ticketSummaryArray.size(); i++) {
            TicketSummary ticket = ticketSummaryArray.get(i);
            String name = ticket.getNameText();
            String ticketTypeId = ticket.getTypeId();
            String attendance = ticket.getAttendanceText();
            String percentage = ticket.getPercentageText();
            // Every entry but the last is a ticket type row carrying its current active flag,
            // which makes it togglable. The last entry is always shown as the total row. With
            // three entries, rows 0 and 1 are types and row 2 is the total. With one entry there
            // is only a total row, and with none there are no ticket rows.
            if (i < ticketSummaryArray.size() - 1) {
                boolean active = eventManager.getTicketTypesAccessManager().isTicketTypeIdActive(ticketTypeId);
                data.add(new CellTicketData(name, ticketTypeId, attendance,  percentage, active));
            } else {
                data.add(new CellTicketTotalData(name, attendance,  percentage));
            }
        }


        //guest lists section
        if (guestSummaryArray != null && guestSummaryArray.size() > 0) {
            // The guest lists header is added only when there is at least one guest list entry.
            data.add(new CellHeaderSmallData("Guest Lists"));

            for (i = 0; i<guestSummaryArray.size(); i++) {
                GuestListSummary guestListSummary = guestSummaryArray.get(i);
                String name = guestListSummary.getName();
                // Attendance is shown as attended over total, for example "12/40".
                String attendance = guestListSummary.attended + "/" + guestListSummary.total;
                String percentage = guestListSummary.percentageString();
                data.add(new CellGuestData(name, attendance, percentage));
            }
        }

        // The row list is replaced as a whole, so a full notifyDataSetChanged follows.
        adapter.setData(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the tickets header text with the download progress when one is known. The progress is
     * a fraction rounded to one decimal percent: 0.4567 gives Math.round(456.7) = 457, then 457 /
     * 10 = 45.7, so the result is "Tickets (45.7%)". A null progress leaves the plain header.
     */
    private String ticketsSectionName() {
        String sectionName = App.getContext().getString(R.string.tickets_header);
        Float progress = App.mainManager.getCompanyManager().ticketDownloadProgressForEventId(event.getId());
        if (progress != null)
        {
            sectionName = String.format("%s (%.1f%%)", sectionName, (double)Math.round(progress * 1000) / 10);
        }

        return sectionName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered only while the fragment is resumed, so a broadcast that arrives
        // while it is paused does not reload the data.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventsUpdateReceiver,
                new IntentFilter("com.syvidex.events.update"));

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(ticketsDownloadReceiver,
                new IntentFilter("com.syvidex.events.download"));

    }

    @Override
    public void onPause() {
        super.onPause();
        // Each unregister matches a register in onResume, so the two must stay paired.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventsUpdateReceiver);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ticketsDownloadReceiver);
    }

    private BroadcastReceiver eventsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationResult result = (NotificationResult) intent.getSerializableExtra("notificationResult");
            // Only a SUCCESS result triggers a reload. Other results leave the shown data as it
            // is.
            if (result == NotificationResult.SUCCESS) {
                updateData();
            }
        }
    };

    private BroadcastReceiver ticketsDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventId = intent.getStringExtra("eventId");
            // Download broadcasts for other events are ignored. Only one about the shown event
            // reloads the summaries.
            if (eventId.equals(event.getId())) {
                updateData();
            }
        }
    };

    /**
     * Reads whether the ticket type is active when the dialog is built, and uses that to choose
     * between a deny question and an allow question.
     */
    public void clickedTicketTypeId(final String ticketTypeId) {
        final EventManager eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
        boolean isActive = eventManager.getTicketTypesAccessManager().isTicketTypeIdActive(ticketTypeId);

        String message = isActive ? "Do you want to deny the scanning/admission of this ticket type on this device?" : "Do you want to allow the scanning/admission of this ticket type on this device?";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);

        // The dialog cannot be dismissed by back or by an outside tap, so it closes only through
        // Yes or Cancel.
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Toggles the access state, then rebuilds the rows so the active flag of that row
                // matches the new state without a reload.
                eventManager.getTicketTypesAccessManager().toggleTicketTypeId(ticketTypeId);
                updateAdapter();
            }
        });

        builder.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }
}

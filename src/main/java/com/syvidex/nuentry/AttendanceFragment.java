/*
 * Shows a searchable list of attendance tickets for the current event that grows as the user
 * scrolls. Every refresh goes through updateDataWithIncrementLimit, which asks the current event
 * manager for up to `limit` tickets matching the name search and swaps the result into the adapter
 * in the completion. Refreshes come from onResume, a local download broadcast for this event,
 * scrolling near the end (limit grows by 100) and typing in the search view (limit resets to 100
 * and the list scrolls to the top). An in-progress flag plus a pending flag keep one request in
 * flight and fold calls that arrive meanwhile into one follow-up. Tapping a row passes its barcode
 * to mainManager.checkTicket.
 */
package com.syvidex.nuentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.attendance.AttendanceTicket;
import com.syvidex.nuentry.models.attendance.AttendanceTicketList;

import java.util.ArrayList;
import java.util.List;

public class AttendanceFragment extends Fragment implements SearchView.OnQueryTextListener {

    // View
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private TableAdapter adapter;

    // Data
    private ArrayList<AttendanceTicket> tickets;
    private NUTEvent event;
    private boolean updateInProgress;
    private final int LimitInitial = 100;
    private final int LimitIncrement = 100;
    /**
     * Starts at LimitInitial and grows by LimitIncrement per load-more: 100, 200, 300 and so on.
     */
    private int limit = LimitInitial;
    /**
     * Null until the search text first changes; passed unchanged to getTicketsWithCustomerName.
     */
    private String customerNameSearch = null;
    /**
     * Set when a refresh is asked for while one is running; the running request's completion then
     * starts one more refresh.
     */
    private boolean pendingUpdate = false;

    // broadcast receiver
    private BroadcastReceiver ticketsDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventId = intent.getStringExtra("eventId");
            // Refreshes only when the broadcast names the event captured in setup, keeping the
            // current limit and search text.
            if( eventId.equals( event.getId())){
                updateDataWithIncrementLimit(false,false);
            }
        }
    };

    @Override
    public View  onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_attendance, container, false);

        recyclerView = (RecyclerView)view.findViewById(R.id.event_info_recycle_view);
        linearLayoutManager = new LinearLayoutManager( getActivity());

        recyclerView.setLayoutManager( linearLayoutManager);

        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener( linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Loading more re-requests the whole list with a larger limit instead of fetching
                // just the next page.
                updateDataWithIncrementLimit(true, false);

            }
        });

        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.list_separator));

        SearchView searchView = (SearchView)view.findViewById(R.id.attendanceSearch);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);

        // Creates the adapter, so it has to run after recyclerView is assigned above.
        setup();

        return view;
    }

    private void updateDataWithCustomerNameSearch(String s){
        customerNameSearch = s;
        // A new search starts again from the first 100 rows, and the true flag scrolls the list
        // back to the top.
        limit = LimitInitial;
        updateDataWithIncrementLimit(false, true);
    }

    private void updateDataWithIncrementLimit( boolean incrementLimit, boolean scrollToTopOption) {

        // Only one request at a time; the flag is cleared in the completion or right away when no
        // event manager is found.
        if( !updateInProgress) {
            updateInProgress = true;

            if( incrementLimit) {
                // For example, a scroll to the end with limit 200 asks for 300 tickets.
                limit += LimitIncrement;
            }

            EventManager eventManager = null;
            // Any exception thrown while reaching the current event manager is swallowed and
            // leaves eventManager null, so this refresh is dropped.
            try{
                eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
            } catch( Throwable throwable){}

            if( eventManager != null) {

                eventManager.getTicketsWithCustomerName(customerNameSearch, limit, new Completion<AttendanceTicketList>() {
                    @Override
                    public void run(AttendanceTicketList data) {
                        // The list is replaced as a whole rather than appended to, since each
                        // request returns everything up to the limit.
                        tickets = data.getTickets();

                        adapter.setItems(tickets);
                        adapter.notifyDataSetChanged();
                        if (scrollToTopOption) {
                            linearLayoutManager.scrollToPositionWithOffset(0, 0);
                        }

                        // Cleared before the pending check so that the follow-up call gets past
                        // the guard.
                        updateInProgress = false;
                        if (pendingUpdate) {
                            pendingUpdate = false;
                            // The follow-up always grows the limit; for example, two scrolls
                            // during one load at limit 100 give 200 and then, after it completes,
                            // 300.
                            updateDataWithIncrementLimit(true, false);
                        }
                    }
                });
            }else{
                // Cleared here too, otherwise every later call would only set pendingUpdate.
                updateInProgress = false;
            }
        }else{
            // Only a flag is kept; the arguments of this call are not stored.
            pendingUpdate = true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves the SearchView to its default handling; filtering already runs on
        // each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Every change of the query text, including clearing it, starts a new search.
        updateDataWithCustomerNameSearch(s);
        return false;
    }

    private void setup(){
        // The event is read once here and later used to match download broadcasts by id.
        event = App.mainManager.getCompanyManager().getCurrentEventManager().getEventTimestamped().getEvent();
        updateInProgress = false;
        List<AttendanceTicket> items = new ArrayList<>();

        adapter = new TableAdapter(items);
        recyclerView.setAdapter( adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts are only handled while the
        // fragment is resumed; each resume also refreshes with the current limit and search text.
        LocalBroadcastManager.getInstance( getActivity()).registerReceiver(ticketsDownloadReceiver, new IntentFilter("com.syvidex.events.download"));
        updateDataWithIncrementLimit(false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ticketsDownloadReceiver);
    }

    /*
     * TABLE HELPERS
     */

    private class TableAdapter extends RecyclerView.Adapter<CellHolder> {
        private List<AttendanceTicket> items;

        public TableAdapter( List<AttendanceTicket> items){
            this.items = items;
        }

        /**
         * Only swaps the list reference; the caller must notify the adapter afterwards.
         */
        public void setItems(List<AttendanceTicket> items){
            this.items = items;
        }

        @Override
        public CellHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getActivity()).inflate( R.layout.list_item_attendance_data,viewGroup,false);
            return new CellHolder(view);
        }

        @Override
        public void onBindViewHolder(CellHolder viewHolder, int i) {
            AttendanceTicket dataEntry = items.get(i);
            viewHolder.bindEvent(dataEntry);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return items == null ? 0 : items.size();
        }
    }

    private class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private AttendanceTicket dataEntry;

        private TextView titleTextView;
        private TextView detailTextView;
        private TextView barcodeTextView;
        private ImageView admittedView;

        public CellHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            titleTextView = (TextView)itemView.findViewById(R.id.titleTextView);
            detailTextView = (TextView)itemView.findViewById(R.id.detailTextView);
            barcodeTextView = (TextView)itemView.findViewById(R.id.barcodeTextView);
            admittedView = (ImageView)itemView.findViewById(R.id.admittedView);
        }

        public void bindEvent(AttendanceTicket dataEntry) {
            this.dataEntry = dataEntry;

            titleTextView.setText( this.dataEntry.getCustomerName());
            detailTextView.setText( this.dataEntry.getType());
            barcodeTextView.setText(this.dataEntry.getBarcode());

            // The admitted icon shows only for status "scanned"; other statuses set the image to
            // null so a recycled row does not keep an old icon.
            boolean selected = dataEntry.getStatus().equals("scanned");
            Drawable drawable = ContextCompat.getDrawable(App.getContext(), R.drawable.icon_admitted);
            admittedView.setImageDrawable( selected ? drawable : null);

        }

        @Override
        public void onClick(View view) {
            // Sends the row's barcode with two null arguments and the hosting activity.
            App.mainManager.checkTicket( dataEntry.getBarcode(), null, null, AttendanceFragment.this.getActivity());
            Log.d("ticket", "click on attendance");
        }
    }

}

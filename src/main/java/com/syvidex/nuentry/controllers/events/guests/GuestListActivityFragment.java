/*
 * Shows the guests of one guest list with a name search, paged loading, and plus and minus buttons
 * that change each guest's attended count. The list id comes from the host GuestListActivity in
 * onActivityCreated. Every load goes through updateDataWithIncrementLimit, which asks the current
 * event manager for up to limit guests matching the search and swaps the result into the adapter.
 * Loads start on resume, on the guest data broadcast, on each search text change, and on scrolling
 * near the end, which raises the limit. Only one load runs at a time, and requests made meanwhile
 * collapse into a single follow-up load.
 */
package com.syvidex.nuentry.controllers.events.guests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.EndlessRecyclerViewScrollListener;
import com.syvidex.nuentry.NUTEvent;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.SimpleDividerItemDecoration;
import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.controllers.events.guests.detail.GuestActivity;
import com.syvidex.nuentry.controllers.network.api.guest.Guest;
import com.syvidex.nuentry.helpers.Completion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GuestListActivityFragment extends Fragment implements SearchView.OnQueryTextListener {
    private RecyclerView recyclerView;
    protected GuestListSummary guestList;
    private TableAdapter adapter;
    private NUTEvent event;
    private LinearLayoutManager linearLayoutManager;
    private List<Guest> guests;
    private boolean updateInProgress;
    /**
     * Paging reloads from the first guest with a larger limit rather than fetching the next page
     * alone: 100 rows, then 200, then 300.
     */
    private final int LimitInitial = 100;
    private final int LimitIncrement = 100;
    private int limit = LimitInitial;
    /**
     * null means no name filter until the search text first changes.
     */
    private String customerNameSearch = null;
    /**
     * Set when a load is requested while another is running; any number of such requests produce
     * one follow-up load.
     */
    private boolean pendingUpdate=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guest_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.event_info_recycle_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // The page and totalItemsCount arguments are ignored; reaching the end only raises the
        // limit by 100 and reloads.
        recyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                updateDataWithIncrementLimit(true, false);
            }
        });
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.list_separator));

        SearchView searchView = (SearchView) view.findViewById(R.id.attendanceSearch);
        searchView.setOnQueryTextListener(this);
        searchView.setIconifiedByDefault(false);

        setup();
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // guestList is set only here, after the view is built; the first load comes from onResume,
        // which runs later, so it can read guestListId. The host must be a GuestListActivity.
        guestList = ((GuestListActivity) getActivity()).getGuestListSummary();
    }

    /**
     * A new search resets the limit and scrolls back to the top, so after paging to 300 rows,
     * typing one letter reloads only the first 100 matches.
     */
    private void updateDataWithCustomerNameSearch(String searchText) {
        customerNameSearch = searchText;
        limit = LimitInitial;
        updateDataWithIncrementLimit(false, true);
    }

    /**
     * The follow-up load run from pendingUpdate always raises the limit by 100 and does not reset
     * the scroll, whichever request set the flag.
     */
    private void updateDataWithIncrementLimit(boolean incrementLimit, boolean resetScroll) {
        if (updateInProgress==false) {
            updateInProgress = true;
            // The limit is raised before the request, so a load from scrolling after the first
            // page asks for 200 guests.
            if (incrementLimit) limit+=LimitIncrement;
            EventManager eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
            eventManager.getGuestsWithGuestListId(guestList.guestListId, customerNameSearch, limit, new Completion<GuestsCollection>() {
                @Override
                public void run(GuestsCollection data) {
                    guests = data.guests;
                    adapter.setItems(guests);
                    adapter.notifyDataSetChanged();
                    if (resetScroll) {
                        linearLayoutManager.scrollToPositionWithOffset(0, 0);
                    }
                    // The in-progress flag is cleared only in this completion, so no new load
                    // starts until it has run.
                    updateInProgress = false;
                    if (pendingUpdate) {
                        pendingUpdate = false;
                        updateDataWithIncrementLimit(true, false);
                    }
                }
            });
        } else pendingUpdate = true;
    }

    /**
     * Changes the guest object in place, redraws all rows from it, then asks the company manager
     * to save the new attended count; the row buttons pass +1 or -1.
     */
    protected void changeGuestValue(Guest guest, int value) {
        guest.changeAttendedByValue(value);
        adapter.notifyDataSetChanged();
        App.mainManager.getCompanyManager().saveGuestAttended(guest);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        updateDataWithCustomerNameSearch(newText);
        return false;
    }

    private class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private ImageView admittedView;
        private TextView titleTextView;
        private TextView detailTextView;
        private TextView barcodeTextView;
        private final ImageView iconImage;
        private Guest dataEntry;
        private WeakReference<GuestListActivityFragment> delegateWeak;

        public CellHolder(View itemView,  GuestListActivityFragment delegate) {
            super(itemView);
            delegateWeak = new WeakReference<GuestListActivityFragment>(delegate);
            itemView.setOnClickListener(this);

            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            detailTextView = (TextView) itemView.findViewById(R.id.detailTextView);
            iconImage = (ImageView)itemView.findViewById(R.id.iconImage);

            Button incrementButton = (Button) itemView.findViewById(R.id.incrementButton);
            Button decrementButton = (Button) itemView.findViewById(R.id.decrementButton);
            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GuestListActivityFragment d = delegateWeak.get();
                    // dataEntry is whichever guest was bound last, so after the holder is recycled
                    // the buttons act on the guest the row currently shows.
                    if (d != null) d.changeGuestValue(dataEntry, 1);
                }
            });
            decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GuestListActivityFragment d = delegateWeak.get();
                    if (d!=null) d.changeGuestValue(dataEntry, -1);
                }
            });
        }

        public void bindData(Guest dataEntry) {
           this. dataEntry = dataEntry;
           titleTextView.setText(this.dataEntry.fullname());
           // For example, a price of 5 with 2 of 4 attended reads "5 each - 2/4 Attended".
           String detailText = String.format("%s each - %s/%s Attended", this.dataEntry.price, Integer.toString(this.dataEntry.attended), Integer.toString(this.dataEntry.numOfGuests));
           detailTextView.setText(detailText);
            Drawable iconDrawable = null;
            // The admitted icon shows when attended equals numOfGuests, including 0 of 0. The
            // pending icon shows when some but not all have attended, and no icon shows otherwise.
            if (dataEntry.attended == dataEntry.numOfGuests) {
                iconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_admitted, null);
            } else if (dataEntry.attended>0) {
                iconDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.icon_pending, null);
            }
            // Setting null when no case matched clears the icon left by the guest this holder
            // showed before.
            iconImage.setImageDrawable(iconDrawable);
        }

        @Override
        public void onClick(View v) {
            openGuestActivity(dataEntry);
        }
    }

    private void openGuestActivity(Guest guest) {
        Intent intent = new Intent(getActivity(), GuestActivity.class);
        intent.putExtra("guest", guest);
        startActivity(intent);
    }

    private class TableAdapter extends RecyclerView.Adapter<CellHolder> {
        private List<Guest> items;

        public TableAdapter(List<Guest> items) {
            this.items = items;
        }

        public void setItems(List<Guest> items) {
            this.items = items;
        }

        @Override
        public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_guest, parent, false);
            return new CellHolder(view, GuestListActivityFragment.this);
        }

        @Override
        public void onBindViewHolder(CellHolder holder, int position) {
            Guest dataEntry = items.get(position);
            holder.bindData(dataEntry);
        }

        @Override
        public int getItemCount() {
            // A null list from a load is shown as zero rows.
            return (items==null)?0:items.size();
        }
    }

    private void setup() {
        // Requires a current event manager with a timestamped event. Rows stay empty until the
        // first load fills the adapter.
        event = App.mainManager.getCompanyManager().getCurrentEventManager().getEventTimestamped().getEvent();
        updateInProgress = false;
        List<Guest> items = new ArrayList<>();
        adapter = new TableAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                guestDataUpdateReceiver,
                new IntentFilter("com.syvidex.guestdata.update"));
        // Each resume reloads with the current limit and search text, so rows already paged in
        // stay loaded.
        updateDataWithIncrementLimit(false, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(guestDataUpdateReceiver);
    }

    private BroadcastReceiver guestDataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDataWithIncrementLimit(false, false);
        }
    };


}

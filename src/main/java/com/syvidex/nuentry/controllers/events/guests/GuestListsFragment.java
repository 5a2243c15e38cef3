/*
 * Shows the current event's guest lists in a RecyclerView, with a separate view for when there are
 * none. onCreateView inflates the layout and attaches an adapter over an empty list. Each onResume
 * registers a local broadcast receiver for "com.syvidex.guestdata.update" and fetches the lists
 * from the company manager. Each matching broadcast fetches them again until onPause unregisters
 * the receiver. Tapping a row opens GuestListActivity for that row's summary.
 */
package com.syvidex.nuentry.controllers.events.guests;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.SimpleDividerItemDecoration;
import com.syvidex.nuentry.helpers.Completion;

import java.util.ArrayList;
import java.util.List;

public class GuestListsFragment extends Fragment {

    // UI
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener(){
        @Override
        public void onRefresh() {
            Log.d("events", "onRefresh");
        }
    };

    private View topInfo;
    private TextView topInfoText;
    private TextView topInfoPullToRefresh;
    private TextView topInfoNoConnection;
    private ProgressBar topInfoProgress;

    private View noContentView;

    private RecyclerView recyclerView;
    private GuestListsAdapter adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate layout
        View view = inflater.inflate(R.layout.fragment_guest_lists, container, false);

        // Setup recycler view
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this.getActivity(), R.drawable.list_separator));

        this.noContentView = view.findViewById(R.id.noContentView);

        // Must run after recyclerView is assigned, because setup attaches the adapter to it.
        this.setup();

        return view;
    }

    private void setup() {
        // Starts empty, so the list shows no rows until the first fetch completes.
        List<GuestListSummary> items = new ArrayList<>();
        this.adapter = new GuestListsAdapter(items);
        this.recyclerView.setAdapter(this.adapter);
    }

    private void updateData() {
        // When there is no company manager, nothing is fetched and the list keeps its current
        // items and visibility.
        if (App.mainManager.getCompanyManager() != null) {
            App.mainManager.getCompanyManager().getGuestListsForCurrentEventWithCompletionBlock(new Completion<List<GuestListSummary>>() {
                @Override
                public void run(List<GuestListSummary> guestLists) {
                    // setItems only swaps the list reference, so notifyDataSetChanged is needed to
                    // redraw; a null list is shown as zero rows by getItemCount.
                    adapter.setItems(guestLists);
                    adapter.notifyDataSetChanged();

                    // A null or empty result (for example size 0) shows noContentView and hides
                    // the list; one or more lists reverses that.
                    if (guestLists == null || guestLists.size() == 0) {
                        noContentView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        noContentView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered here and unregistered in onPause, so broadcasts trigger
        // refetches only between those two calls. Fetching right after registering also picks up
        // changes made while paused.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.guestDataUpdateReceiver, new IntentFilter("com.syvidex.guestdata.update"));
        this.updateData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Must unregister the same receiver instance that onResume registered.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.guestDataUpdateReceiver);
    }

    private void openGuestListActivity(GuestListSummary guestListSummary) {
        Intent intent = new Intent(this.getActivity(), GuestListActivity.class);
        // The summary goes into the intent under the key "guestList".
        intent.putExtra("guestList", guestListSummary);
        startActivity(intent);
    }

    /**
     * Keeps the summary last bound to the row, so a click opens the list currently shown in that
     * row.
     */
    private class GuestListHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private GuestListSummary guestListSummary;

        private View mainView;
        private TextView titleTextView;
        private TextView detailTextView;

        public GuestListHolder(View itemView) {
            super(itemView);

            // The whole row view receives clicks.
            itemView.setOnClickListener(this);
            this.titleTextView = (TextView) itemView.findViewById(R.id.list_item_guest_list_title_text_view);
            this.detailTextView = (TextView) itemView.findViewById(R.id.list_item_guest_list_detail_text_view);
            this.mainView = itemView.findViewById(R.id.list_item_event_main);
        }

        public void bindEvent(GuestListSummary guestList, int position) {
            this.guestListSummary = guestList;
            this.titleTextView.setText(guestList.name);
            this.detailTextView.setText(guestList.detailsText());

            // Rows at odd positions (1, 3, 5…) get the darker selector background.
            if(position%2 == 1){
                this.mainView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.events_list_bg_darker_selector));
            }
        }

        public void onClick(View v) {
            openGuestListActivity(this.guestListSummary);
        }
    }


    /**
     * Serves GuestListHolder rows from a list that setItems can replace or set to null.
     */
    private class GuestListsAdapter extends RecyclerView.Adapter<GuestListHolder> {
        private List<GuestListSummary> items;

        public GuestListsAdapter(List<GuestListSummary> items) {
            this.items = items;
        }

        public void setItems(List<GuestListSummary> items) {
            this.items = items;
        }

        @Override
        public GuestListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_guest_list, parent, false);
            return new GuestListHolder(view);
        }

        @Override
        public void onBindViewHolder(GuestListHolder holder, int position) {
            // Position is always below getItemCount, so this index is in range for the current
            // list.
            GuestListSummary guestListSummary = items.get(position);
            holder.bindEvent(guestListSummary, position);
        }

        @Override
        public int getItemCount() {
            // Treats a null list as empty rather than calling size on it.
            return this.items == null ? 0 : this.items.size();
        }
    }


    /**
     * Each matching broadcast reloads the lists through the same path as onResume.
     */
    private BroadcastReceiver guestDataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };
}

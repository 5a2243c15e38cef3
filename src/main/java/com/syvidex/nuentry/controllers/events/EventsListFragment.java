/*
 * Shows the current events in a pull-to-refresh list and opens an event's screen when a row is
 * tapped. onCreateView builds the views with an empty adapter. onResume registers two local
 * broadcast receivers and loads the events from the company manager, and onPause unregisters them
 * and stops the refresh spinner. A pull calls forceEventsUpdate, and the update broadcast that
 * follows stops the spinner, reloads the rows on success and refreshes the status panel. The
 * ticket download broadcast reloads the rows so each row's progress bar follows its event's
 * download, and the top panel appears only while the list has no rows.
 */
package com.syvidex.nuentry.controllers.events;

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
import com.syvidex.nuentry.EventActivity;
import com.syvidex.nuentry.EventTimestamped;
import com.syvidex.nuentry.MainActivity;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.SimpleDividerItemDecoration;
import com.syvidex.nuentry.TimeHelper;
import com.syvidex.nuentry.controllers.company.CompanyManager;
import com.syvidex.nuentry.models.UpdateResult;
import com.syvidex.nuentry.models.notifications.NotificationResult;

import java.util.ArrayList;
import java.util.List;

public class EventsListFragment extends Fragment {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRecycyleView;
    private EventsAdapter adapter;
    private View topInfo;
    private TextView topInfoText;
    private TextView topInfoNoConnection;
    private TextView topInfoPullToRefresh;
    private ProgressBar topInfoProgress;
    
    /**
     * A pull only requests a forced update and does not stop the spinner itself;
     * eventsUpdateReceiver stops it when the result broadcast arrives, and onPause stops it if the
     * fragment leaves the screen first.
     */
    private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Log.d("events", "onRefresh");
            App.mainManager.getCompanyManager().forceEventsUpdate();

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_events_list, container, false);

        swipeRecycyleView = (SwipeRefreshLayout) view.findViewById(R.id.eventsSwipeContainer);
        swipeRecycyleView.setOnRefreshListener(swipeRefreshListener);

        recyclerView = (RecyclerView) view.findViewById(R.id.events_recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity(), R.drawable.list_separator));

        topInfo = view.findViewById(R.id.eventsTopInfo);
        topInfoText = (TextView)view.findViewById(R.id.eventsTopInfoText);
        topInfoProgress = (ProgressBar) view.findViewById(R.id.eventsTopInfoProgress);
        topInfoPullToRefresh = (TextView) view.findViewById(R.id.eventsTopInfoPullToRefresh);
        topInfoNoConnection = (TextView) view.findViewById(R.id.eventsTopInfoNoInternet);

        // setup must run after recyclerView is found because it attaches the adapter to it; the
        // list stays empty until onResume calls updateData.
        setup();

        return view;
    }

    private void setup() {
        List<EventTimestamped> items = new ArrayList<>();
        adapter = new EventsAdapter(items);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Swaps the company manager's current events into the adapter and redraws every row; with no
     * company manager the rows are left as they were, but the top status is refreshed in both
     * cases.
     */
    private void updateData() {
        if (App.mainManager.getCompanyManager() != null) {
            List<EventTimestamped> events = App.mainManager.getCompanyManager().getEvents();
            adapter.setItems(events);
            adapter.notifyDataSetChanged();
        }
        updateTopStatus();
    }

    /**
     * The panel is hidden whenever any row exists; otherwise the last update result picks what it
     * shows. NOT_YET_UPDATED shows only the spinner, and any other result shows the text and the
     * pull hint, adding the no-connection line only for FAILURE. Any exception, such as from a
     * missing company manager, is printed and ends the update at the point it was thrown.
     */
    private void updateTopStatus() {
        Log.d("events", "updateTopStatus") ;
        try {
            if (adapter.getItemCount()>0) {
                topInfo.setVisibility(View.GONE);
            } else {
                UpdateResult updateResult = App.mainManager.getCompanyManager().getLastEventsUpdateResult();
                Log.d("events", updateResult.toString());
                topInfo.setVisibility(View.VISIBLE);
                if (updateResult == UpdateResult.NOT_YET_UPDATED) {
                    topInfoProgress.setVisibility(View.VISIBLE);
                    topInfoText.setVisibility(View.GONE);
                    topInfoNoConnection.setVisibility(View.GONE);
                    topInfoPullToRefresh.setVisibility(View.GONE);
                } else {
                    topInfoProgress.setVisibility(View.GONE);
                    topInfoText.setVisibility(View.VISIBLE);
                    topInfoNoConnection.setVisibility(updateResult==UpdateResult.FAILURE?View.VISIBLE:View.GONE);
                    topInfoPullToRefresh.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers are live only between onResume and onPause, so broadcasts sent while
        // paused are not seen; the updateData call right after catches up on any change made
        // meanwhile.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                eventsUpdateReceiver,
                new IntentFilter("com.syvidex.events.update"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                ticketsDownloadReceiver,
                new IntentFilter("com.syvidex.events.download"));
        updateData();
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventsUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(ticketsDownloadReceiver);
        // The spinner is cleared here because the update broadcast that would normally stop it can
        // no longer arrive once the receivers are gone.
        swipeRecycyleView.setRefreshing(false);
    }

    /**
     * The event opens only when MainActivity's getPermissions returns true; the event id is stored
     * in the company manager before EventActivity starts, and the intent carries no extras.
     */
    private void openEventActivity(String eventId) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity.getPermissions()) {
            App.mainManager.getCompanyManager().selectCurrentEventId(eventId);
            Intent intent = new Intent(getActivity(), EventActivity.class);
            startActivity(intent);
        }
    }

    /**
     * One event row; it keeps the bound event so that a tap opens the event currently shown in
     * that row.
     */
    private class EventHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        private TextView titleTextView;
        private TextView dateTextView;
        private TextView locationTextView;
        private ProgressBar progressBar;
        private View mainView;
        private EventTimestamped event;

        public EventHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);

            titleTextView = (TextView) itemView.findViewById(R.id.list_item_event_title_text_view);
            dateTextView = (TextView) itemView.findViewById(R.id.list_item_event_date_text_view);
            locationTextView = (TextView) itemView.findViewById(R.id.list_item_event_location_text_view);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            mainView = itemView.findViewById(R.id.list_item_event_main);
        }

        public void bindEvent(EventTimestamped event, int position) {
            this.event = event;
            titleTextView.setText(event.getName());
            dateTextView.setText(TimeHelper.localDateTimeWithDayName(event.getStart()));
            locationTextView.setText(event.getEvent().getVenue());
            // Rows at odd positions (1, 3, 5 and so on) get the darker background selector, giving
            // alternating row shades.
            if (position % 2 ==1) {
                mainView.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.events_list_bg_darker_selector));
            }
            // A null progress means no ticket download for this event, and 1.0 means finished. For
            // example, 0.25 is set on the bar as 250.
            // After a sign-out (a 401) the list may still lay out its rows before the login opens.
            CompanyManager companyManager = App.mainManager.getCompanyManager();
            Float progress = companyManager == null ? null : companyManager.ticketDownloadProgressForEventId(event.getIdentifier());
            if (progress != null) {
                // The bar counts as invisible when its fade-out has run to alpha 0 or it was
                // hidden for a row with no download.
                boolean isProgressBarInvisible = (progressBar.getAlpha() == 0.0 || progressBar.getVisibility() == View.INVISIBLE) ;
                // A finished download whose bar has already faded or is hidden is left alone, so
                // rebinding with progress 1.0 does not show the full bar again.
                boolean shouldRemove = (progress == 1.0f && isProgressBarInvisible) ;
                if (!shouldRemove) {
                    progressBar.setProgress(Math.round(progress * 1000));
                    progressBar.setVisibility(View.VISIBLE);
                    // At 1.0 the full bar is shown once and then faded to alpha 0; later binds see
                    // alpha 0 and skip it through shouldRemove.
                    if (progress == 1.0) {
                        progressBar.animate().alpha(0);
                    }
                }
            } else {
                // INVISIBLE keeps the bar's space in the row, and it is also one of the states the
                // check above treats as invisible.
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View v) {
            openEventActivity(event.getIdentifier());
        }
    }

    /**
     * setItems only swaps the list reference, so callers must notify the adapter afterwards, as
     * updateData does.
     */
    private class EventsAdapter extends RecyclerView.Adapter<EventHolder> {
        private List<EventTimestamped> items;

        public EventsAdapter(List<EventTimestamped> items) {
            this.items = items;
        }

        public void setItems(List<EventTimestamped> items) {
            this.items = items;
        }

        @Override
        public EventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_event, parent, false);
            return new EventHolder(view);
        }

        @Override
        public void onBindViewHolder(EventHolder holder, int position) {
            EventTimestamped event = items.get(position);
            holder.bindEvent(event, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * The intent carries a NotificationResult under the key "notificationResult". Every result
     * stops the spinner, but rows reload only on SUCCESS. The status panel is refreshed in all
     * cases, and on success this happens twice because updateData refreshes it as well.
     */
    private BroadcastReceiver eventsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NotificationResult result = (NotificationResult) intent.getSerializableExtra("notificationResult");
            swipeRecycyleView.setRefreshing(false);
            Log.d("events", "stop refereshing");
            if (result== NotificationResult.SUCCESS) {
                updateData();
            }
            updateTopStatus();
        }
    };

    /**
     * Each download broadcast rebinds all rows through updateData, which is how the per-row
     * progress bars advance.
     */
    private BroadcastReceiver ticketsDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };

}

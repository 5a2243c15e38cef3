/*
 * Binds a list of ticket data entries to the rows of the ticket check screen. onCreateViewHolder
 * inflates one row layout, and the holder looks up its four views once. onBindViewHolder then
 * fills those views for each position the list asks for. The list is held by reference, so after
 * setItems the rows shown change only once the adapter is notified.
 */
package com.syvidex.nuentry.ticketcheck;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.R;
import com.syvidex.nuentry.models.tickets.data.TicketDataEntry;

import java.util.List;

/**
 * Shows the entries of a checked ticket: an icon, a label, the value and an optional extra.
 */
public class TicketCheckAdapter extends RecyclerView.Adapter<TicketCheckAdapter.EntryViewHolder> {

    /**
     * May be null; getItemCount then reports zero rows, so onBindViewHolder is never called.
     */
    private List<TicketDataEntry> items;

    public TicketCheckAdapter(List<TicketDataEntry> items) {
        this.items = items;
    }

    /**
     * Replaces the list without notifying; the caller must call notifyDataSetChanged afterwards.
     */
    public void setItems(List<TicketDataEntry> items) {
        this.items = items;
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_ticket_data, viewGroup, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EntryViewHolder vh, int position) {
        TicketDataEntry item = items.get(position);
        // getIconId must be a drawable resource id; it is resolved with the row's own context.
        vh.image.setImageDrawable(ContextCompat.getDrawable(vh.itemView.getContext(), item.getIconId()));
        vh.label1.setText(item.getValue1());
        vh.label2.setText(item.getValue2());
        // The extra is hidden when absent, so a reused row shows no stale value.
        vh.label3.setText(item.getValue3());
        vh.label3.setVisibility(item.getValue3() == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * A static nested class, so it holds no reference to the adapter.
     */
    static class EntryViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;
        private final TextView label1;
        private final TextView label2;
        private final TextView label3;

        EntryViewHolder(View v) {
            super(v);

            image = (ImageView) v.findViewById(R.id.iconImage);
            label1 = (TextView) v.findViewById(R.id.titleTextView);
            label2 = (TextView) v.findViewById(R.id.detailTextView);
            label3 = (TextView) v.findViewById(R.id.extraTextView);
        }
    }
}

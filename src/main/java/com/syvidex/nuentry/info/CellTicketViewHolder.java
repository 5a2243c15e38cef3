/*
 * Ticket type row holder that caches its labels and active indicator and reports clicks to an
 * EventInfoAdapter. The adapter is held weakly, so a row does not keep it alive. Binding must
 * supply setDelegate and setTicketTypeId, because onClick reads both. A click passes the stored
 * ticket type id and the row's layout position to clickedTicketTypeId.
 */
package com.syvidex.nuentry.info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.EventInfoAdapter;
import com.syvidex.nuentry.R;

import java.lang.ref.WeakReference;

public class CellTicketViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private WeakReference<EventInfoAdapter> delegateWeak;
    private TextView nameLabel;
    private TextView attendanceLabel;
    private TextView percentageLabel;
    private ImageView activeView;
    private String ticketType;
    private String ticketTypeId;

    public CellTicketViewHolder(View v) {
        super(v);

        nameLabel = (TextView) v.findViewById(R.id.nameField);
        attendanceLabel = (TextView) v.findViewById(R.id.attendanceField);
        percentageLabel = (TextView) v.findViewById(R.id.percentageField);
        // itemView is the same view passed to super, so this lookup searches the same row.
        activeView = (ImageView) itemView.findViewById(R.id.activeView);

        // The whole row is clickable, not just one label.
        v.setOnClickListener(this);
    }

    public TextView getNameLabel() {
        return nameLabel;
    }

    public void setNameLabel(TextView nameLabel) {
        this.nameLabel = nameLabel;
    }

    public TextView getAttendanceLabel() {
        return attendanceLabel;
    }

    public void setAttendanceLabel(TextView attendanceLabel) {
        this.attendanceLabel = attendanceLabel;
    }

    public TextView getPercentageLabel() {
        return percentageLabel;
    }

    public void setPercentageLabel(TextView percentageLabel) {
        this.percentageLabel = percentageLabel;
    }

    public void setTicketType(String ticketType) {
        this.ticketType = ticketType;
    }

    @Override
    public void onClick(View view) {
        // Layout position reflects the row as currently drawn, which can differ from the adapter
        // position while updates are pending.
        int position = getLayoutPosition();
        EventInfoAdapter delegate = delegateWeak.get();
        // The adapter may have been collected; the click is then dropped.
        if (delegate != null) {
            delegate.clickedTicketTypeId(ticketTypeId, position);
        }
    }

    /**
     * Must run before the first click, since onClick dereferences the weak reference without a
     * null check.
     */
    public void setDelegate(EventInfoAdapter delegateWeak) {
        this.delegateWeak = new WeakReference<>(delegateWeak);
    }

    public ImageView getActiveView() {
        return activeView;
    }

    public void setTicketTypeId(String ticketTypeId) {
        this.ticketTypeId = ticketTypeId;
    }

}

/*
 * Holds the name, attendance and percentage TextViews of a ticket total row, found once when the
 * holder is created so binding only sets their contents.
 */
package com.syvidex.nuentry.info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvidex.nuentry.R;

public class CellTicketTotalViewHolder extends RecyclerView.ViewHolder {

    private TextView nameLabel;
    private TextView attendanceLabel;
    private TextView percentageLabel;

    /**
     * Expects the same nameField, attendanceField and percentageField ids as the other ticket
     * rows; a missing id leaves its field null.
     */
    public CellTicketTotalViewHolder(View v) {
        super(v);

        nameLabel = (TextView) v.findViewById(R.id.nameField);
        attendanceLabel = (TextView) v.findViewById(R.id.attendanceField);
        percentageLabel = (TextView) v.findViewById(R.id.percentageField);
    }

    public TextView getNameLabel() {
        return nameLabel;
    }

    /**
     * Swaps only the stored reference and does not touch the layout.
     */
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

}

/*
 * Holds the label of a small header row, found once under headerLabel when the holder is created.
 */
package com.syvidex.nuentry.info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvidex.nuentry.R;

public class HeaderSmallViewHolder extends RecyclerView.ViewHolder {

    private TextView label1;

    public HeaderSmallViewHolder(View v) {
        super(v);

        // The same id as in the large header layout; if it is missing, label1 is null.
        label1 = (TextView) v.findViewById(R.id.headerLabel);
    }

    public TextView getLabel1() {
        return label1;
    }

    public void setLabel1(TextView label1) {
        this.label1 = label1;
    }

}

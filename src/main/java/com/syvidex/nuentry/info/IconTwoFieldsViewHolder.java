/*
 * Looks up an icon and two text views once, when the row view is created, so binding a recycled
 * row sets them without searching again.
 */
package com.syvidex.nuentry.info;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.R;

public class IconTwoFieldsViewHolder extends RecyclerView.ViewHolder {

    private ImageView image;
    private TextView label1;
    private TextView label2;

    public IconTwoFieldsViewHolder(View v) {
        super(v);

        // The row layout must contain iconImage, titleTextView and detailTextView; a missing one
        // leaves its getter returning null.
        image = (ImageView) v.findViewById(R.id.iconImage);
        label1 = (TextView) v.findViewById(R.id.titleTextView);
        label2 = (TextView) v.findViewById(R.id.detailTextView);
    }

    public ImageView getImage() {
        return image;
    }

    public TextView getLabel1() {
        return label1;
    }

    public TextView getLabel2() {
        return label2;
    }

}

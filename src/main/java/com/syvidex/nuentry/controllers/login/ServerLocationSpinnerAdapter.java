/*
 * Spinner adapter that renders each ServerLocation as an image plus a name, using one row layout
 * for the closed spinner and another for the drop-down list. getView and getDropDownView both
 * delegate to getViewWithLayoutIdentifier, which fills the row from the stored list by position.
 */
package com.syvidex.nuentry.controllers.login;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvidex.nuentry.R;
import com.syvidex.nuentry.models.ServerLocation;

import java.util.List;

public class ServerLocationSpinnerAdapter extends ArrayAdapter<ServerLocation> {

    private List<ServerLocation> data;
    private LayoutInflater inflater;

    public ServerLocationSpinnerAdapter(Activity activity, int layoutIdentifier, List<ServerLocation> serverLocations) {
        super(activity, layoutIdentifier, serverLocations);

        // The same list is given to the superclass, so the positions the spinner asks for index
        // into this list.
        data = serverLocations;
        inflater = activity.getLayoutInflater();
    }

    /**
     * convertView is not used: a new row is inflated on every call, and position has to be a valid
     * index into data.
     */
    public View getViewWithLayoutIdentifier(int layoutIdentifier, int position, View convertView, ViewGroup parent){
        View row = inflater.inflate(layoutIdentifier, parent, false);

        ImageView imageView = (ImageView) row.findViewById(R.id.server_location_image);
        imageView.setImageResource(data.get(position).getImageResourceId());

        // Find TextView and set name
        TextView label = (TextView) row.findViewById(R.id.server_location_name_field);
        label.setText(data.get(position).getName());

        return row;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getViewWithLayoutIdentifier(R.layout.server_location_spinner_row, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getViewWithLayoutIdentifier(R.layout.server_location_spinner_row_dropdown, position, convertView, parent);
    }
}

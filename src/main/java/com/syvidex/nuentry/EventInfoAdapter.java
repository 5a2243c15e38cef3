/*
 * Renders a mixed list of event information rows (large and small headers, icon rows, ticket-type
 * rows, ticket totals and guest rows) from one list of plain data objects. getItemViewType maps
 * each item's class to a number, onCreateViewHolder inflates the layout and holder for that
 * number, and onBindViewHolder casts the holder back and fills it from the item at that position.
 * Ticket rows receive this adapter as their delegate, and clickedTicketTypeId forwards their taps
 * to the fragment, which is held weakly.
 */
package com.syvidex.nuentry;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvidex.nuentry.info.CellGuestData;
import com.syvidex.nuentry.info.CellGuestViewHolder;
import com.syvidex.nuentry.info.CellHeaderLargeData;
import com.syvidex.nuentry.info.CellHeaderSmallData;
import com.syvidex.nuentry.info.CellIconTwoFieldsData;
import com.syvidex.nuentry.info.CellTicketData;
import com.syvidex.nuentry.info.CellTicketTotalData;
import com.syvidex.nuentry.info.CellTicketTotalViewHolder;
import com.syvidex.nuentry.info.CellTicketViewHolder;
import com.syvidex.nuentry.info.HeaderLargeViewHolder;
import com.syvidex.nuentry.info.HeaderSmallViewHolder;
import com.syvidex.nuentry.info.IconTwoFieldsViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class EventInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * List order is display order; each element needs to be one of the six data classes below to
     * get a row.
     */
    private List<Object> items;

    // view types
    private final int HEADER_LARGE = 0;
    /**
     * These values, 0 to 5, line up with the literal case labels in onCreateViewHolder, so
     * changing one means changing both.
     */
    private final int ICON_TWO_FIELDS = 1;
    private final int HEADER_SMALL = 2;
    private final int TICKET = 3;
    private final int TICKET_TOTAL = 4;
    private final int GUEST_DATA = 5;
    /**
     * Held weakly so that the adapter does not keep the fragment alive; clicks after the fragment
     * is collected are ignored.
     */
    private final WeakReference<EventInfoFragment> delegateWeak;

    // CONSTRUCTOR
    public EventInfoAdapter( List<Object> items, EventInfoFragment eventInfoFragment){
        this.items = items;
        this.delegateWeak = new WeakReference<>(eventInfoFragment);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first matching instanceof decides the type; an item of any other class gives -1.
        if( items.get( position) instanceof CellHeaderLargeData){ return HEADER_LARGE;}
        else if( items.get( position) instanceof CellIconTwoFieldsData){ return ICON_TWO_FIELDS;}
        else if( items.get( position) instanceof CellHeaderSmallData){ return HEADER_SMALL;}
        else if( items.get( position) instanceof CellTicketData){ return TICKET;}
        else if( items.get( position) instanceof CellTicketTotalData){ return TICKET_TOTAL;}
        else if( items.get( position) instanceof CellGuestData){ return GUEST_DATA;}
        else{return -1;}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view;
        // i is the number from getItemViewType; for example a CellTicketData item gives 3, which
        // inflates info_list_ticket with a CellTicketViewHolder. Numbers outside 0 to 5 reach the
        // return null below.
        switch( i){
            case 0:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_list_header_large, viewGroup, false);
                return new HeaderLargeViewHolder( view);
            case 1:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_list_icon_two_fields, viewGroup, false);
                return new IconTwoFieldsViewHolder( view);
            case 2:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_list_header_small, viewGroup, false);
                return new HeaderSmallViewHolder( view);
            case 3:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_list_ticket, viewGroup, false);
                return new CellTicketViewHolder(view);
            case 4:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_list_ticket_total, viewGroup, false);
                return new CellTicketTotalViewHolder(view);
            case 5:
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.info_list_guest, viewGroup, false);
                return new CellGuestViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Switches on the type the holder was created for, so each cast matches the holder built
        // for that type in onCreateViewHolder.
        switch( viewHolder.getItemViewType()){
            case HEADER_LARGE:
                HeaderLargeViewHolder vh1 = (HeaderLargeViewHolder)viewHolder;
                configureHeaderLargeViewHolder( vh1, position);
                break;
            case ICON_TWO_FIELDS:
                IconTwoFieldsViewHolder vh2 = (IconTwoFieldsViewHolder)viewHolder;
                configureIconTwoFieldsViewHolder( vh2, position);
                break;
            case HEADER_SMALL:
                HeaderSmallViewHolder vh3 = (HeaderSmallViewHolder)viewHolder;
                configureHeaderSmallViewHolder( vh3, position);
                break;
            case TICKET:
                CellTicketViewHolder vh4 = (CellTicketViewHolder)viewHolder;
                configureCellTicketViewHolder( vh4, position);
                break;
            case TICKET_TOTAL:
                CellTicketTotalViewHolder vh5 = (CellTicketTotalViewHolder)viewHolder;
                configureCellTicketTotalViewHolder( vh5, position);
                break;
            case GUEST_DATA:
                CellGuestViewHolder vh6 = (CellGuestViewHolder)viewHolder;
                configureCellGuestViewHolder( vh6, position);
                break;
            default:

        }
    }

    private void configureHeaderLargeViewHolder( HeaderLargeViewHolder vh, int position){
        CellHeaderLargeData item = (CellHeaderLargeData)items.get( position);
        if( item != null) {
            vh.getLabel1().setText(item.getHeader());
        }
    }

    private void configureHeaderSmallViewHolder( HeaderSmallViewHolder vh, int position){
        CellHeaderSmallData item = (CellHeaderSmallData)items.get( position);
        if( item != null) {
            vh.getLabel1().setText(item.getHeader());
        }
    }

    private void configureIconTwoFieldsViewHolder( IconTwoFieldsViewHolder vh, int position){
        CellIconTwoFieldsData item = (CellIconTwoFieldsData)items.get( position);

        if( item!= null){
            // getIconId is used as a drawable resource id and resolved through the application
            // context.
            vh.getImage().setImageDrawable( ContextCompat.getDrawable(App.getContext(), item.getIconId()));
            vh.getLabel1().setText( item.getValue1());
            vh.getLabel2().setText( item.getValue2());
        }
    }

    private void configureCellTicketViewHolder( CellTicketViewHolder vh, int position){
        CellTicketData item = (CellTicketData)items.get( position);
        if( item != null) {
            // The holder keeps the ticket type name and id so that its own click handling can
            // report the id through this adapter.
            vh.setTicketType( item.getName());
            vh.setTicketTypeId( item.getTypeId());
            vh.setDelegate( this);
            vh.getNameLabel().setText(item.getName());
            vh.getAttendanceLabel().setText(item.getAttendance());
            vh.getPercentageLabel().setText(item.getPercentage());
            Drawable drawable = ContextCompat.getDrawable(App.getContext(), R.drawable.icon_admitted);
            // The admitted icon shows only for active ticket types; null clears it on a recycled
            // holder.
            vh.getActiveView().setImageDrawable(item.getActive() ? drawable : null);
        }
    }

    private void configureCellTicketTotalViewHolder( CellTicketTotalViewHolder vh, int position){
        CellTicketTotalData item = (CellTicketTotalData)items.get( position);
        if( item != null){
            vh.getNameLabel().setText(item.getName());
            vh.getAttendanceLabel().setText(item.getAttendance());
            vh.getPercentageLabel().setText(item.getPercentage());
        }
    }

    private void configureCellGuestViewHolder( CellGuestViewHolder vh, int position){
        CellGuestData item = (CellGuestData)items.get( position);
        if( item != null){
            vh.getNameLabel().setText( item.getName());
            vh.getAttendanceLabel().setText( item.getAttendance());
            vh.getPercentageLabel().setText( item.getPercentage());
        }
    }

    /**
     * Replaces the list reference only and notifies no observers, so the caller has to trigger a
     * redraw.
     */
    public void setData(ArrayList<Object> data){
        this.items = data;
    }

    public void clickedTicketTypeId( String id, int position){
        // Forwards the id to the fragment if it still exists; otherwise the click does nothing.
        EventInfoFragment delegate = delegateWeak.get();
        if( delegate != null){
            delegate.clickedTicketTypeId( id);
        }
    }
}

/*
 * Shows one guest's details and lets the user raise or lower that guest's attended count. The
 * guest arrives as a serializable extra under GUEST and is drawn at once by updateView. updateData
 * then asks the current EventManager for a fresh copy by id and redraws with it and its guest list
 * name. Fresh copies are also requested on each onResume and whenever a
 * "com.syvidex.guestdata.update" local broadcast arrives; that broadcast is listened for only
 * between onResume and onPause. Each button press changes the in-memory guest, redraws, then hands
 * the guest to the company manager to save.
 */
package com.syvidex.nuentry.controllers.events.guests.detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.TimeHelper;
import com.syvidex.nuentry.controllers.events.EventManager;
import com.syvidex.nuentry.controllers.network.api.guest.Guest;
import com.syvidex.nuentry.helpers.Completion;

public class GuestActivity extends AppCompatActivity {

    /**
     * Extras key under which the caller puts a serializable Guest; updateView and updateData read
     * the guest without a null check, so the extra is required.
     */
    public final static String GUEST = "guest";
    /**
     * Each matching broadcast triggers a reload, but it only arrives while the receiver is
     * registered in onResume.
     */
    private BroadcastReceiver guestDataUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData();
        }
    };
    private TextView headerTextView;
    private TextView attendedTextView;
    private TextView priceTextView;
    private TextView creatorTextView;
    private View notesGroup;
    private TextView notesTextView;
    private View modifiedGroup;
    private TextView modifiedTextView;

    private Button incrementButton;
    private Button decrementButton;

    /**
     * Starts as the guest from the extras and is replaced by each lookup result, so button presses
     * act on the most recently loaded copy.
     */
    private Guest guest;
    /**
     * Stays null until the first lookup completes, so the header shows no text on the first draw.
     */
    private String guestListName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            guest = (Guest) extras.getSerializable(GUEST);
        }

        setContentView(R.layout.activity_guest);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        headerTextView = (TextView) this.findViewById(R.id.headerLabel);
        attendedTextView = (TextView) this.findViewById(R.id.attendedTextView);
        priceTextView = (TextView) this.findViewById(R.id.priceTextView);
        creatorTextView = (TextView) this.findViewById(R.id.creatorTextView);
        notesGroup = this.findViewById(R.id.notesGroup);
        notesTextView = (TextView) this.findViewById(R.id.notesTextView);
        modifiedGroup = this.findViewById(R.id.modifiedGroup);
        modifiedTextView = (TextView) this.findViewById(R.id.modifiedTextView);

        incrementButton = (Button) this.findViewById(R.id.incrementButton);
        incrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeGuestValue(guest, 1);
            }
        });
        decrementButton = (Button) this.findViewById(R.id.decrementButton);
        decrementButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeGuestValue(guest, -1);
            }
        });


        // Draws the passed guest immediately, then requests a fresh copy; on first launch onResume
        // runs next and requests it again.
        updateView();
        updateData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case android.R.id.home:
                finish();// close this activity and return to preview activity (if there is any)
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Changes the guest in place by the given step (+1 or -1 from the buttons) and redraws from
     * that object before the save call, so the screen shows the new count without waiting for it.
     */
    protected void changeGuestValue(Guest guest, int value) {
        guest.changeAttendedByValue(value);
        updateView();
        App.mainManager.getCompanyManager().saveGuestAttended(guest);
    }

    private void updateView() {

        this.setTitle(this.guest.fullname());

        // Header label
        headerTextView.setText(this.guestListName);

        // Attended
        attendedTextView.setText(Integer.toString(guest.attended) + " Attended");

        // Price
        priceTextView.setText(guest.price + "  per guest");

        // Creator
        creatorTextView.setText("Added by " + guest.registeredBy);

        // Notes
        if (guest.notes != null && guest.notes.length() > 0) {
            notesGroup.setVisibility(View.VISIBLE);
            notesTextView.setText(guest.notes);

        } else {
            notesGroup.setVisibility(View.GONE);
        }

        // Last Modification
        if (guest.attended > 0){
            modifiedGroup.setVisibility(View.VISIBLE);
            String date = TimeHelper.localDateTime(TimeHelper.createDateWithMilliseconds(guest.attendedModification));
            modifiedTextView.setText("Last entry on " + date);
        } else {
            modifiedGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // register to listen for broadcasts regarding guest data updates
        LocalBroadcastManager.getInstance(this).registerReceiver((guestDataUpdateReceiver),
                new IntentFilter("com.syvidex.guestdata.update")
        );

        updateData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // de-register broadcast receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guestDataUpdateReceiver);
    }

    private void updateData() {
        EventManager eventManager = App.mainManager.getCompanyManager().getCurrentEventManager();
        // The callback swaps in both the guest and its list name before redrawing, so the two
        // always come from the same lookup result.
        eventManager.getGuestWithId(guest.id, new Completion<GuestAndGuestList>() {
            @Override
            public void run(GuestAndGuestList data) {
                GuestActivity.this.guest = data.guest;
                GuestActivity.this.guestListName = data.guestListName;
                updateView();
            }
        });
    }


}

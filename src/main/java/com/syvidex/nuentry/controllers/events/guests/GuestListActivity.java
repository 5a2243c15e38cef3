/*
 * Shows one guest list whose summary arrives as a Serializable intent extra under GUEST_LIST. The
 * summary's name becomes the title, and the up arrow closes the screen.
 */
package com.syvidex.nuentry.controllers.events.guests;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.syvidex.nuentry.R;

/**
 * Shows the guests of one guest list, given as the "guestList" extra.
 */
public class GuestListActivity extends AppCompatActivity {

    public final static String GUEST_LIST = "guestList";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guest_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The extra must be present, since the summary is used without a null check.
        setTitle(getGuestListSummary().name);
    }

    public GuestListSummary getGuestListSummary() {
        return (GuestListSummary) getIntent().getSerializableExtra(GUEST_LIST);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up finishes this screen, returning to whichever screen started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

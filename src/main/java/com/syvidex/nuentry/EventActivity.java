/*
 * Hosts the event's four pages in a ViewPager and links the activity lifecycle to the NFC manager.
 * The manager is set up on every resume while NFC scanning is enabled, paused on every pause and
 * handed each new intent. The title comes from the current event, and the up arrow closes the
 * screen.
 */
package com.syvidex.nuentry;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.syvidex.nuentry.controllers.events.guests.GuestListsFragment;
import com.syvidex.nuentry.nfc.NfcManager;

/**
 * The screen of the current event, with the pages Scan, Attendance, Event info and Guest lists.
 * NFC tags reach the scan page through nfcManager.
 */
public class EventActivity extends AppCompatActivity {

    /**
     * Read by the scan page, which sets itself as the delegate for detected tags.
     */
    public NfcManager nfcManager = new NfcManager(App.mainManager.getCompanyKey());

    private ScanFragment scanFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);

        // Needs a current event manager and event at creation. The title is set once here and is
        // not refreshed on resume.
        setTitle(App.mainManager.getCompanyManager().getCurrentEventManager().getEventTimestamped().getName());
        // getSupportActionBar returns null when the theme has no action bar, so this screen relies
        // on having one.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager viewPager = (ViewPager) findViewById(R.id.eventPager);
        // FragmentPagerAdapter keeps each page's fragment in this fragment manager and calls
        // getItem only when it has none for that position.
        viewPager.setAdapter(new EventPagerAdapter(getSupportFragmentManager()));
    }

    /**
     * The NFC library dispatches to the last activity registered with it, so this screen
     * registers again each time it comes back, e.g. from the ticket check screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (App.mainManager.scanNfcEnabled()) {
            // The manager receives this activity before its own onResume runs.
            nfcManager.onCreate(this);
            nfcManager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded on every pause, including when onResume skipped the NFC calls because scanning
        // was disabled.
        nfcManager.onPause();
    }

    /**
     * NFC tags reach the activity as new intents. Each one is handed to the NFC manager, which
     * calls the delegate.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity's own intent is not replaced, so getIntent still returns the one that
        // started it.
        nfcManager.onNewIntent(intent);
    }

    public void setScanFragment(ScanFragment scanFragment) {
        this.scanFragment = scanFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this activity, which returns to whatever screen is below it in the
                // task instead of opening a parent.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The scan page uses the camera when the event or this device scans QR codes, and NFC only
     * otherwise.
     */
    private class EventPagerAdapter extends FragmentPagerAdapter {

        EventPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Decided only when the scan page's fragment is created. An existing scan page
                    // is reused, so the QR setting is not checked again while it exists.
                    return App.mainManager.scanningQrEnabled() ? new ScanFragmentWithCamera() : new ScanFragment();
                case 1:
                    return new AttendanceFragment();
                case 2:
                    return new EventInfoFragment();
                default:
                    // Position 3, and any other position, gives the guest lists.
                    return new GuestListsFragment();
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of pages that getItem and getPageTitle handle, positions 0
            // through 3.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem.
            switch (position) {
                case 0:
                    return getString(R.string.tab_scan);
                case 1:
                    return getString(R.string.tab_attendance);
                case 2:
                    return getString(R.string.tab_event_info);
                default:
                    return getString(R.string.tab_guest_lists);
            }
        }
    }
}

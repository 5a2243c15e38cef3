/*
 * Hands the NFC adapter from a worker thread to a waiting one. run stores the adapter in a
 * volatile field and then opens a one-shot latch, and getNfcAdapter blocks on that latch. If run
 * never executes, getNfcAdapter waits forever, so the loader must be started before anyone asks
 * for the adapter.
 */
package com.ralvelor.nfclib;

import android.app.Activity;
import android.nfc.NfcAdapter;

import java.util.concurrent.CountDownLatch;

/**
 * Fetches the device's NFC adapter on a worker thread. {@link #getNfcAdapter()} waits until
 * {@link #run()} has done so.
 */
class NfcAdapterLoader implements Runnable {

    private final Activity activity;

    private final CountDownLatch loaded = new CountDownLatch(1);

    private volatile NfcAdapter nfcAdapter = null;

    NfcAdapterLoader(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        } finally {
            // In finally, so a lookup that throws still releases the waiter, which then gets null.
            loaded.countDown();
        }
    }

    /**
     * @return the adapter, or null if the device has none
     */
    NfcAdapter getNfcAdapter() {
        try {
            loaded.await();
        } catch (InterruptedException e) {
            // On interrupt it returns at once with whatever is stored, possibly null, and leaves
            // the interrupt flag set.
            Thread.currentThread().interrupt();
        }
        return nfcAdapter;
    }
}

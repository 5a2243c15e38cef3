/*
 * Holds process-wide state for the app: a static reference to the running Application, a
 * preferences object, the main manager, a sound player and an external NFC reader. onCreate stores
 * the instance first, then builds MainManager and the sound player, then calls setup. setup
 * creates a main-thread handler and a cached thread pool, registers a connectivity receiver on API
 * 24 and above, and starts the external NFC reader when the preference enables it. runOnMain and
 * runAsync depend on the handler and executor that setup creates.
 */
package com.syvidex.nuentry;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.syvidex.nuentry.controllers.main.MainManager;
import com.syvidex.nuentry.models.preferences.NUTPreferences;
import com.syvidex.nuentry.nfcexternal.ExternalNfcReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application {

    /**
     * Assigned in onCreate; until then getInstance and getContext return null.
     */
    private static App instance;

    private static NUTPreferences preferences = new NUTPreferences();

    public static MainManager mainManager;

    // external nfc reader
    public ExternalNfcReader externalNfcReader = new ExternalNfcReader();

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static NUTPreferences getPreferences() {
        return preferences;
    }

    private SoundPoolPlayer soundPoolPlayer;
    public SoundPoolPlayer getSoundPoolPlayer() { return soundPoolPlayer; }

    // threading
    public Handler mainHandler;
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first because the SoundPoolPlayer below is built from getContext(), which
        // returns this field.
        instance = this;

        mainManager = new MainManager();

        // sound effects
        soundPoolPlayer = new SoundPoolPlayer(getContext());

        setup();
    }

    /**
     * Runs the reader's onCreate and then onResume with the Application as argument; setup calls
     * it when the preference is on, and it is public so it can be called later.
     */
    public void setupExternalNfcReader(){
        externalNfcReader.onCreate( this);
        externalNfcReader.onResume( this);
    }

    private void setup(){
        // threading
        mainHandler = new Handler(Looper.getMainLooper());
        // A cached pool starts threads as needed and reuses idle ones, so tasks passed to runAsync
        // do not queue behind one another.
        executor = Executors.newCachedThreadPool();

        // Apps targeting API 24+ get connectivity changes only through a receiver registered at run
        // time; before that the manifest's receiver gets them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        // external nfc reader
        if(  preferences.getExternalNfcReaderEnabled()){
            setupExternalNfcReader();
        }
    }

    public void runOnMain( Runnable runnable){
        mainHandler.post(runnable);
    }

    public void runAsync( Runnable runnable){
        executor.execute( runnable);
    }

}

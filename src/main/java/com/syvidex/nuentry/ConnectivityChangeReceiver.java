/*
 * Tells the main manager that the connection is back whenever a connectivity broadcast arrives
 * while an active network is connected or connecting. On API 24 and above App registers it at run
 * time. Losing the connection triggers nothing here.
 */
package com.syvidex.nuentry;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.syvidex.nuentry.controllers.main.MainManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // connected when there is an active network that is connected or connecting
        boolean connected = (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting());

        if(connected){
            MainManager mainManager = App.mainManager;
            // App.mainManager is static and stays null until App.onCreate has run.
            if (mainManager != null) {
                mainManager.connectionIsBack();
            }
        }
    }
}

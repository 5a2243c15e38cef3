/*
 * Hosts the events list and decides when the login screen goes on top. Every onResume tries the
 * stored user's automatic sign-in and opens login when it fails. A local broadcast sent on a 401
 * brings this activity back to the top, which closes every screen above it and runs onResume
 * again. The login-modal flag in App.mainManager is set here before login opens and cleared by
 * LoginActivity when it is destroyed, so at most one login screen is open at a time. The options
 * menu opens settings or signs out.
 */
package com.syvidex.nuentry;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.syvidex.nuentry.controllers.login.LoginActivity;

/**
 * The launcher: shows the events list of the signed-in user. The stored user is signed in
 * automatically; with no user the login screen is shown on top.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed with the camera permission request.
     */
    private static final int PermissionsRequestCode = 1;
    /**
     * Item ids of the two options-menu entries, matched in onOptionsItemSelected.
     */
    private static final int MenuSignOut = 1;
    private static final int MenuSettings = 2;

    /**
     * The user was signed out after a 401: every screen above this one is closed, and onResume
     * then opens the login screen.
     */
    private BroadcastReceiver unauthorisedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent main = new Intent(MainActivity.this, MainActivity.class);
            // CLEAR_TOP finishes every activity above the running MainActivity, and SINGLE_TOP
            // hands the intent to that instance instead of creating a new one. The list is not
            // rebuilt, and the resume path decides about login.
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(main);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Registered for the whole life of the activity, so the sign-out is seen from any screen.
        LocalBroadcastManager.getInstance(this).registerReceiver(unauthorisedReceiver,
                new IntentFilter("com.syvidex.user.unauthorised"));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; left registered, the manager would keep
        // delivering to a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(unauthorisedReceiver);
        super.onDestroy();
    }

    /**
     * Runs before the events list resumes, so the list already finds the company of an
     * automatically signed-in user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // False when no stored user could be signed in.
        if (!App.mainManager.autoSignInUser()) {
            openLogin();
        }
    }

    /**
     * The modal flag keeps a second login screen from opening while one is shown.
     */
    private void openLogin() {
        if (!App.mainManager.isLoginModalPresented()) {
            App.mainManager.setLoginModalPresented(true);
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * True when the event screen may open: the camera permission it scans with is granted.
     * Otherwise the permission is requested and false is returned, so the user taps again after
     * answering.
     */
    public boolean getPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PermissionsRequestCode);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items share order Menu.NONE, so they appear in the order added: settings, then sign
        // out.
        menu.add(Menu.NONE, MenuSettings, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, MenuSignOut, Menu.NONE, R.string.sign_out);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MenuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case MenuSignOut:
                // The activity is already resumed here, so onResume will not run again; the login
                // screen is therefore opened directly after signing out.
                App.mainManager.signOut();
                openLogin();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

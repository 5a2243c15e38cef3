/*
 * Builds the server choice from the shared server list plus a local entry, collects the login and
 * password, and passes them with the chosen server to App.mainManager.signIn. The button stays
 * disabled from the tap until the result callback, which either finishes the screen or shows a
 * message. Back sends the whole task to the background, and onDestroy clears the login-modal flag
 * that MainActivity sets before opening this screen.
 */
package com.syvidex.nuentry.controllers.login;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvidex.nuentry.App;
import com.syvidex.nuentry.R;
import com.syvidex.nuentry.helpers.Completion;
import com.syvidex.nuentry.models.ServerLocation;
import com.syvidex.nuentry.models.ServerLocationType;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in form: a server, a login and a password. The last server entry is a local server
 * whose URL is typed in. The screen closes once the user is signed in and shows why otherwise.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Receives the result of a sign-in, on the main thread.
     */
    public interface LoginResultRunnable extends Completion<LoginResultEnum> {
    }

    private Spinner serverSpinner;
    private EditText serverUrlField;
    private EditText loginField;
    private EditText passwordField;
    private Button loginButton;
    private TextView messageView;

    /**
     * Spinner positions index this list, so it must stay in the order given to the adapter.
     */
    private List<ServerLocation> serverLocations;
    /**
     * Recognised by reference, not by value, in the spinner listener and in signIn.
     */
    private ServerLocation localServerLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        serverSpinner = (Spinner) findViewById(R.id.serverSpinner);
        serverUrlField = (EditText) findViewById(R.id.serverUrlField);
        loginField = (EditText) findViewById(R.id.loginField);
        passwordField = (EditText) findViewById(R.id.passwordField);
        loginButton = (Button) findViewById(R.id.loginButton);
        messageView = (TextView) findViewById(R.id.loginMessageView);

        // A copy of the shared list, so the local entry is added only here.
        serverLocations = new ArrayList<>(ServerLocation.locationsList());
        // The local entry starts with the URL of the LS location, which the URL field then shows
        // for editing.
        localServerLocation = ServerLocation.locationLocalWithUrl(ServerLocation.location(ServerLocationType.LS).getUrl());
        serverLocations.add(localServerLocation);
        serverUrlField.setText(localServerLocation.getUrl());

        serverSpinner.setAdapter(new ServerLocationSpinnerAdapter(this, R.layout.server_location_spinner_row, serverLocations));
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The URL field is shown only for the local server.
                serverUrlField.setVisibility(serverLocations.get(position) == localServerLocation ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    private void signIn() {
        // The selection position indexes serverLocations, the adapter's list.
        ServerLocation serverLocation = serverLocations.get(serverSpinner.getSelectedItemPosition());
        if (serverLocation == localServerLocation) {
            // The typed URL, trimmed, is written into the local entry itself, so the chosen
            // location carries it into signIn.
            serverLocation.setUrl(serverUrlField.getText().toString().trim());
        }

        // Disabled so a second tap can't start another sign-in before the result arrives.
        loginButton.setEnabled(false);
        messageView.setText(R.string.signing_in);
        try {
            // Login and password are passed untrimmed, unlike the URL.
            App.mainManager.signIn(loginField.getText().toString(), passwordField.getText().toString(), serverLocation, new LoginResultRunnable() {
                @Override
                public void run(LoginResultEnum result) {
                    onSignInResult(result);
                }
            });
        } catch (IllegalArgumentException e) {
            // Retrofit refuses a base URL it cannot use, e.g. one not ending with "/".
            loginButton.setEnabled(true);
            messageView.setText(R.string.login_invalid_server_url);
        }
    }

    private void onSignInResult(LoginResultEnum result) {
        // Re-enabled for every result, the failures included.
        loginButton.setEnabled(true);
        switch (result) {
            case SUCCESS:
                // Finishing destroys this screen, which clears the modal flag, and MainActivity
                // resumes under it.
                finish();
                break;
            case WRONG_CREDENTIALS_CONNECTED:
            // Both credential failures, online or offline, show the same message.
            case WRONG_CREDENTIALS_OFFLINE:
                messageView.setText(R.string.login_wrong_credentials);
                break;
            case NO_CONNECTION:
                messageView.setText(R.string.login_no_connection);
                break;
            // Any other result.
            default:
                messageView.setText(R.string.login_unexpected_error);
                break;
        }
    }

    /**
     * Back leaves the app instead of showing the events of a user who is not signed in.
     */
    @Override
    public void onBackPressed() {
        // The login screen stays on top of the task, so the app reopens on it.
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag in onDestroy covers every way the screen closes, so MainActivity can
        // open login again later.
        App.mainManager.setLoginModalPresented(false);
        super.onDestroy();
    }
}

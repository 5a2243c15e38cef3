package com.syvidex.nuentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.syvidex.nuentry.controllers.login.LoginActivity;
import com.syvidex.nuentry.controllers.user.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/**
 * Sign-in through the login screen's local server, with its refusals and the offline sign-in
 * of a stored user; sign-out from the menu and the forced sign-out on a 401.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest extends AppDriver {

    @Test
    public void signInWithTheLocalServerStartsTheCompanysSession() {
        signIn();
        User user = App.mainManager.getUserManager().currentlySignedInUser();
        assertEquals("Dana Door", user.getName());
        assertEquals(server.apiUrl(), user.getServer());
        assertEquals("C100", App.mainManager.getCompanyManager().getIdentifier());
        assertEquals("harbour-100-key", App.mainManager.getCompanyKey());
    }

    @Test
    public void refusedSignInsSayWhy() throws Exception {
        LoginActivity login = launch();
        submit(login, server.apiUrl(), LOGIN, "wrong-password");
        waitFor("refusal", () -> message(login).equals("Wrong login or password"));

        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        submit(login, "http://127.0.0.1:" + freePort + "/api/5.5/", LOGIN, PASSWORD);
        waitFor("no connection", () -> message(login).equals("No connection to the server"));
        assertFalse(login.isFinishing());
        assertFalse(App.mainManager.getUserManager().isUserSignedIn());
    }

    @Test
    public void storedUserSignsInWithoutTheServer() {
        MainActivity events = signIn();
        events.onOptionsItemSelected(new RoboMenuItem(1));
        LoginActivity login = next(events, LoginActivity.class);
        server.stop();

        submit(login, server.apiUrl(), LOGIN, "wrong-password");
        waitFor("offline refusal", () -> message(login).equals("Wrong login or password"));
        submit(login, server.apiUrl(), LOGIN, PASSWORD);
        waitFor("offline sign-in", login::isFinishing);
        assertEquals("Dana Door", App.mainManager.getUserManager().currentlySignedInUser().getName());
    }

    @Test
    public void signOutFromTheMenuOpensTheLoginScreen() {
        MainActivity events = signIn();
        assertTrue(events.onOptionsItemSelected(new RoboMenuItem(1)));
        assertNotNull(next(events, LoginActivity.class));
        assertFalse(App.mainManager.autoSignInUser());
    }

    @Test
    public void sessionEndedOnTheServerSignsOutToTheLoginScreen() throws Exception {
        MainActivity events = signIn();
        waitFor("events", () -> rowWithText(events.findViewById(R.id.events_recycle_view), "Pier 4 Hall") != null);
        // Dana signs in on another device, which ends this device's session.
        HttpURLConnection other = (HttpURLConnection) new URL(server.apiUrl()
                + "login?login=" + LOGIN + "&pass=" + PASSWORD + "&resellerId=" + BuildConfig.RESELLER_ID).openConnection();
        assertEquals(200, other.getResponseCode());

        pullToRefresh(events);
        waitFor("forced sign-out", () -> !App.mainManager.getUserManager().isUserSignedIn());
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(events).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Another sync's late 401 meets a user already signed out: nothing more happens.
        App.mainManager.checkForUnauthorised(401);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(events).getNextStartedActivity());
        main.pause().resume();
        assertNotNull(next(events, LoginActivity.class));
        assertFalse(App.mainManager.autoSignInUser());
    }
}

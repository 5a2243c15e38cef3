/*
 * Starts the launcher activity directly with Robolectric, without AppDriver's server, and checks
 * which path its start takes. With no stored user it starts the login screen and marks the login
 * modal as presented; with a stored user it starts nothing and sets up the company manager.
 */
package com.syvidex.nuentry;

import android.content.Intent;

import com.syvidex.nuentry.controllers.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher signs the stored user in, else it opens the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withNoStoredUserTheLoginScreenOpens() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(App.mainManager.isLoginModalPresented());
    }

    @Test
    public void theStoredUserIsSignedInWithoutTheLoginScreen() {
        AppDriver.storeSignedInUser();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertNull(shadowOf(main).getNextStartedActivity());
        // The manager's identifier starts with the company id followed by "---", so the split
        // keeps C1.
        assertEquals("C1", App.mainManager.getUserManager().getCurrentCompanyManager().getIdentifier().split("---")[0]);
    }
}

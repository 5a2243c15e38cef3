package com.syvidex.nuentry;

import android.content.Context;
import android.content.Intent;

import com.syvidex.nuentry.controllers.login.LoginActivity;
import com.syvidex.nuentry.controllers.user.UserManager;
import com.syvidex.nuentry.helpers.UniqueId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J1: the launcher signs the stored user in, else it opens the login screen.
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
        String key = UniqueId.user("gate", "local");
        App.getContext().getSharedPreferences(UserManager.UsersStorageIdentifier, Context.MODE_PRIVATE).edit()
                .putString(key, "{\"id\":\"u1\",\"login\":\"gate\",\"token\":\"t\",\"companyId\":\"C1\","
                        + "\"server\":\"http://127.0.0.1:9/api/5.5/\",\"serverIdentifier\":\"local\"}")
                .putString(UserManager.SignedInUserUniqueLogin, key)
                .commit();

        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("C1", App.mainManager.getUserManager().getCurrentCompanyManager().getIdentifier().split("---")[0]);
    }
}

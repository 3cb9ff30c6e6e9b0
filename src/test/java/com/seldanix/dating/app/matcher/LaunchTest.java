/*
 * Robolectric tests of the launcher activity, which finishes at once and starts sign-in when no
 * token is saved and home when one is; launch() builds it with setup() and returns the intent it
 * started.
 */
package com.seldanix.dating.app.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.activities.LoginActivity;
import com.seldanix.dating.app.matcher.activities.MainEmptyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher opens sign-in or home. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private Intent launch() {
        MainEmptyActivity activity = Robolectric.buildActivity(MainEmptyActivity.class).setup().get();
        // The launcher must finish itself rather than stay behind the screen it opens.
        assertTrue(activity.isFinishing());
        // Pops the intent the activity started, or returns null if it started none.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void withoutTokenOpensLogin() {
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void withSavedTokenOpensHome() throws Exception {
        // Signing in first gives the launcher a saved token to find.
        AppDriver.signIn("Alex");
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }
}

/*
 * Robolectric tests of the sign-in screen: signIn() builds LoginActivity, fills the email and
 * password and clicks login, then each test waits for the activity to finish or for a toast. A
 * right pair must leave a token, the user id and the user saved through Me, and must start home. A
 * wrong pair shows a toast, stays open, starts nothing and saves no token.
 */
package com.seldanix.dating.app.matcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.activities.LoginActivity;
import com.seldanix.dating.app.matcher.utils.Me;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Signing in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private LoginActivity signIn(String email, String password) {
        // setup() takes the activity through create, start and resume, so its fields exist before
        // they are filled.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
        return activity;
    }

    @Test
    public void seededPairSavesTokenAndUserAndOpensHome() throws Exception {
        LoginActivity activity = signIn("alex@example.com", "alex1234");
        // Sign-in answers asynchronously; the activity finishing marks that it is done.
        AppDriver.waitUntil(activity::isFinishing);
        Me me = new Me(activity);
        assertFalse(me.loadToken().isEmpty());
        assertEquals("u1", me.loadId());
        assertEquals("Alex", me.loadMe().getFirst_name());
        // Home must be the activity the sign-in started.
        AppDriver.next(activity, HomeActivity.class);
    }

    @Test
    public void wrongPairShowsToastAndStays() throws Exception {
        LoginActivity activity = signIn("alex@example.com", "wrong");
        // The toast appears only after the backend answers, so the test waits for it.
        AppDriver.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // loadToken gives null when no token was ever saved.
        assertNull(new Me(activity).loadToken());
    }
}

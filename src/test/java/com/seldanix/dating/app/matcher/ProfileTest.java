/*
 * Robolectric tests of DetailActivity1, the profile screen, opened from the people list of a
 * seeded user. profile() opens people, scrolls to the given position, taps the row, waits until
 * the visit event for the expected name is logged and returns the profile the tap started; text()
 * reads one TextView. The tests check what an unpaid and a paying user see, that blocking flips
 * both the button label and the backend state, and that the back button reports a visit and
 * closes.
 */
package com.seldanix.dating.app.matcher;

import static com.seldanix.dating.app.matcher.AppDriver.age;
import static com.seldanix.dating.app.matcher.AppDriver.call;
import static com.seldanix.dating.app.matcher.AppDriver.home;
import static com.seldanix.dating.app.matcher.AppDriver.logLines;
import static com.seldanix.dating.app.matcher.AppDriver.next;
import static com.seldanix.dating.app.matcher.AppDriver.screen;
import static com.seldanix.dating.app.matcher.AppDriver.texts;
import static com.seldanix.dating.app.matcher.AppDriver.waitForLog;
import static com.seldanix.dating.app.matcher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import com.seldanix.dating.app.matcher.activities.DetailActivity1;
import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.utils.Me;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile, opened as Alex from the people screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /** Taps the person at position on Alex's people screen and opens the profile it starts. */
    private static DetailActivity1 profile(int position, String name) throws Exception {
        HomeActivity home = home("Alex");
        home.findViewById(R.id.people).performClick();
        RecyclerView list = (RecyclerView) screen(home);
        // The count must exceed the position, so that the row exists at all.
        waitUntil(() -> list.getAdapter().getItemCount() > position);
        // Rows further down may not have a view holder until they are scrolled into layout.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        int mark = logLines();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The tap's visit event confirms which person was opened before the profile is returned.
        waitForLog(mark, "client-visit:message", "\"recipientname\":\"" + name + "\"");
        return next(home, DetailActivity1.class);
    }

    private static String text(DetailActivity1 profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPersonAndDistanceButNotTheNumbersToUnpaidUser() throws Exception {
        DetailActivity1 bella = profile(0, "Bella");
        // The distance loads after the screen opens, so the test waits for it before reading the
        // other texts.
        waitUntil(() -> text(bella, R.id.distance).equals("27 km away"));
        List<String> texts = texts(bella);
        assertTrue(texts.toString(), texts.containsAll(List.of("Bella, " + age(1997, 7, 21),
                "Potsdam and around", "Coffee first.", "Designer", "chess, cooking, dancing")));
        // An unpaid user sees no Education entry and no percentage lines.
        assertFalse(texts.contains("Education"));
        assertFalse(String.join(" ", texts).contains("Shared interests"));
    }

    @Test
    public void payingUserSeesTheNumbersTheStandInComputed() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("monthly_paid", "true").commit();
        DetailActivity1 bella = profile(0, "Bella");
        // 73, 67 and 90 are the numbers the backend computed for this pair.
        waitUntil(() -> texts(bella).contains("Nearness: 73 %"));
        assertTrue(texts(bella).containsAll(List.of("Shared interests: 67 %", "Age match: 90 %")));
    }

    @Test
    public void blockTogglesOnTheBackendAndTheLabel() throws Exception {
        // Finn is at position 4, and his id, u6, is the one expected in the block list below.
        DetailActivity1 finn = profile(4, "Finn");
        Button block = finn.findViewById(R.id.block);
        assertEquals("Block", block.getText().toString());
        String token = new Me(finn).loadToken();

        block.performClick();
        // The label flips at once on click, before the backend answers.
        assertEquals("Unblock", block.getText().toString());
        // Both the backend's people list and the locally saved user must show the block.
        waitUntil(() -> !call("people", token, null).contains("\"Finn\"")
                && new Me(finn).loadMe().getBlock().contains("u6"));

        block.performClick();
        // A second click undoes the block and puts the label back.
        assertEquals("Block", block.getText().toString());
        // Finn returns to the people list, and the saved block list is empty again.
        waitUntil(() -> call("people", token, null).contains("\"Finn\"")
                && new Me(finn).loadMe().getBlock().isEmpty());
    }

    @Test
    public void backReportsTheVisitAndCloses() throws Exception {
        DetailActivity1 dana = profile(2, "Dana");
        int mark = logLines();
        // saveBtn_detail works as the back button here.
        dana.findViewById(R.id.saveBtn_detail).performClick();
        // Finishing happens at once; the visit event is awaited after it.
        assertTrue(dana.isFinishing());
        waitForLog(mark, "client-visit:message", "\"username\":\"Alex\"", "\"recipientname\":\"Dana\"");
    }
}

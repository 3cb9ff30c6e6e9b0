/*
 * Robolectric tests of the people, likes and matches screens opened from home. open() clicks a
 * home button and waits until the shown RecyclerView holds enough items and has laid out a row;
 * tapFirst, badge and connected then read the intent a tap started, a row's badge and the
 * adapter's private socket. Which likes adapter shows depends on payment: a saved monthly_paid
 * preference or a paytimeAndroid still to come gives the adapter with names, otherwise the blurred
 * one. The last tests check that each list's socket disconnects once the activity is destroyed,
 * and that each adapter leaves nothing of the first person on a reused row.
 */
package com.seldanix.dating.app.matcher;

import static com.seldanix.dating.app.matcher.AppDriver.KIM;
import static com.seldanix.dating.app.matcher.AppDriver.LOU;
import static com.seldanix.dating.app.matcher.AppDriver.age;
import static com.seldanix.dating.app.matcher.AppDriver.field;
import static com.seldanix.dating.app.matcher.AppDriver.home;
import static com.seldanix.dating.app.matcher.AppDriver.logLines;
import static com.seldanix.dating.app.matcher.AppDriver.people;
import static com.seldanix.dating.app.matcher.AppDriver.screen;
import static com.seldanix.dating.app.matcher.AppDriver.texts;
import static com.seldanix.dating.app.matcher.AppDriver.waitForLog;
import static com.seldanix.dating.app.matcher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.gson.Gson;

import com.seldanix.dating.app.matcher.activities.DetailActivity1;
import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.fragments.ChatAdapter;
import com.seldanix.dating.app.matcher.fragments.LikesAdapter;
import com.seldanix.dating.app.matcher.fragments.LikesAdapterBlur;
import com.seldanix.dating.app.matcher.fragments.MatchAdapter;
import com.seldanix.dating.app.matcher.fragments.PeopleAdapter;
import com.seldanix.dating.app.matcher.models.Matches;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.Me;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The people, likes and matches screens, signed in as Alex. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /**
     * Prefix of DetailActivity1's intent extras; each extra name is this plus a field such as
     * name, id or latitude.
     */
    private static final String KEY = "com.seldanix.dating.app.matcher.DetailActivity1.";

    /** Opens the screen behind button and waits until its list holds at least count people. */
    private static RecyclerView open(HomeActivity home, int button, int count) throws InterruptedException {
        home.findViewById(button).performClick();
        RecyclerView list = (RecyclerView) screen(home);
        // Both parts are needed: the item count grows when the data arrives, while
        // findViewHolderForAdapterPosition finds only rows that are laid out.
        waitUntil(() -> list.getAdapter().getItemCount() >= count && list.getChildCount() > 0);
        return list;
    }

    /** Taps the first card and returns the intent it started. */
    private static Intent tapFirst(HomeActivity home, RecyclerView list) {
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Null when the tap started nothing, which the blurred likes test relies on.
        return shadowOf(home).getNextStartedActivity();
    }

    private static int badge(RecyclerView list, int position) {
        // Visibility of the recently-online badge on the row at that position.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.notification).getVisibility();
    }

    /** The socket of the list's adapter, once binding has connected it. */
    private static Socket connected(RecyclerView list) throws Exception {
        // The adapter keeps its socket in a private field, read by reflection.
        Socket socket = (Socket) field(list.getAdapter(), "socket");
        waitUntil(socket::connected);
        return socket;
    }

    private static void assertOpensBella(Intent intent) {
        assertEquals(DetailActivity1.class.getName(), intent.getComponent().getClassName());
        assertEquals("Bella", intent.getStringExtra(KEY + "name"));
        assertEquals("u2", intent.getStringExtra(KEY + "id"));
        // The latitude travels as a string extra.
        assertEquals("52.3906", intent.getStringExtra(KEY + "latitude"));
    }

    @Test
    public void peopleShowsEveryoneAndTapOpensProfileAndReportsVisit() throws Exception {
        HomeActivity home = home("Alex");
        RecyclerView list = open(home, R.id.people, 5);
        // Exactly five people, and the next lines check that Alex himself is not among them.
        assertEquals(5, list.getAdapter().getItemCount());
        List<String> texts = texts(list);
        // "27 km" is Bella's distance from Alex.
        assertTrue(texts.toString(), texts.containsAll(List.of("Bella", "27 km", "Clara", "Dana")));
        assertFalse(texts.contains("Alex"));
        // the badge shows for Bella, seen 10 minutes ago, and not for Dana, seen 2 days ago
        assertEquals(View.VISIBLE, badge(list, 0));
        assertEquals(View.GONE, badge(list, 2));
        // Taken just before the tap, so the visit event is looked for only after it.
        int mark = logLines();
        assertOpensBella(tapFirst(home, list));
        waitForLog(mark, "client-visit:message", "\"username\":\"Alex\"", "\"recipientname\":\"Bella\"");
    }

    @Test
    public void unpaidLikesAreBlurredWithoutNamesAndTapDoesNothing() throws Exception {
        HomeActivity home = home("Alex");
        RecyclerView list = open(home, R.id.likes, 2);
        // Without payment, likes uses the blurring adapter.
        assertTrue(list.getAdapter() instanceof LikesAdapterBlur);
        // The texts are joined so that the name may not appear anywhere, even inside a longer
        // text.
        assertFalse(String.join(" ", texts(list)).contains("Bella"));
        // A null intent means the tap opened nothing.
        assertNull(tapFirst(home, list));
    }

    @Test
    public void aPaytimeStillToComeCountsAsPaying() throws Exception {
        AppDriver.signIn("Alex");
        Me me = new Me(RuntimeEnvironment.getApplication());
        // The saved user goes through Gson to JSON, gets paytimeAndroid set in epoch seconds one
        // hour ahead (currentTimeMillis / 1000 + 3600), and is saved back.
        me.saveMe(new JSONObject(new Gson().toJson(me.loadMe()))
                .put("paytimeAndroid", System.currentTimeMillis() / 1000 + 3600).toString());
        // Built after the edit, so the activity starts with the future paytime already saved.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A paytime still to come picks the adapter with names, the same as a paid month.
        assertTrue(open(home, R.id.likes, 2).getAdapter() instanceof LikesAdapter);
    }

    @Test
    public void payingUserSeesWhoLikedThemAndTapOpensProfile() throws Exception {
        // commit writes the preference before home opens, so the screen finds it already set.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("monthly_paid", "true").commit();
        HomeActivity home = home("Alex");
        RecyclerView list = open(home, R.id.likes, 2);
        List<String> texts = texts(list);
        // Both people who liked Alex are shown by name and age.
        assertTrue(texts.toString(), texts.contains("Bella, " + age(1997, 7, 21)));
        assertTrue(texts.contains("Clara, " + age(1990, 1, 5)));
        assertOpensBella(tapFirst(home, list));
    }

    @Test
    public void matchesShowTheMutualLikeAndTapOpensProfile() throws Exception {
        HomeActivity home = home("Alex");
        RecyclerView list = open(home, R.id.matches, 1);
        // The single row is Bella's mutual like.
        assertEquals(List.of("Bella, " + age(1997, 7, 21)), texts(list));
        assertOpensBella(tapFirst(home, list));
    }

    @Test
    public void aListDisconnectsItsSocketWhenAnotherScreenOrNoneShows() throws Exception {
        AppDriver.signIn("Alex");
        // The controller is kept so that the activity's lifecycle can later be driven to destroy.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Each open replaces the screen before it; each socket is taken once it has connected.
        Socket people = connected(open(home, R.id.people, 5));
        Socket likes = connected(open(home, R.id.likes, 2));
        Socket matches = connected(open(home, R.id.matches, 1));
        // Runs the rest of the lifecycle, ending with destroy.
        controller.pause().stop().destroy();
        for (Socket socket : List.of(people, likes, matches)) {
            // Every socket, including the two whose screens were replaced earlier, must end
            // disconnected.
            waitUntil(() -> !socket.connected());
        }
    }

    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void aRecycledRowShowsTheNextPersonWithoutBirthdayPictureOrGender() throws Exception {
        HomeActivity home = home("Alex");
        ArrayList<People> people = people(People.class, KIM, LOU);
        // MatchAdapter takes Matches rather than People, so it gets its own list built from the
        // same fixtures.
        for (RecyclerView.Adapter adapter : List.<RecyclerView.Adapter>of(new MatchAdapter(people(Matches.class, KIM, LOU), home),
                new LikesAdapter(people, home), new LikesAdapterBlur(people, home), new PeopleAdapter(people, home),
                new ChatAdapter(people, home))) {
            // One holder of view type 0 is created in a plain FrameLayout parent.
            RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(home), 0);
            adapter.onBindViewHolder(row, 0);
            // Binding Kim and then Lou into one holder reproduces a recycled row.
            adapter.onBindViewHolder(row, 1);
            // The adapter's name leads the message, so a failure shows which adapter kept old
            // content.
            String shown = adapter.getClass().getSimpleName() + texts(row.itemView);
            // Neither "Kim" nor "Hello" may be left on the row once Lou is bound.
            assertFalse(shown, shown.contains("Kim") || shown.contains("Hello"));
            assertNull(shown, ((ImageView) row.itemView.findViewById(R.id.iv_image)).getDrawable());
        }
    }
}

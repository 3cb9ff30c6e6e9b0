/*
 * Robolectric tests for the card stack on the home screen, each opened for a seeded user through
 * AppDriver.home. The helpers top and shows read the last child of the CardStackView and its
 * texts, so they treat the newest card view as the one on top. The yes and no tests click a card's
 * button, wait for the next person to come up, then check the swiped card's horizontal offset, a
 * logged socket event and the changed backend state read through call. Two tests build the
 * adapters directly, without the screen, to check how a reused card view is bound again.
 */
package com.seldanix.dating.app.matcher;

import static com.seldanix.dating.app.matcher.AppDriver.KIM;
import static com.seldanix.dating.app.matcher.AppDriver.LOU;
import static com.seldanix.dating.app.matcher.AppDriver.age;
import static com.seldanix.dating.app.matcher.AppDriver.call;
import static com.seldanix.dating.app.matcher.AppDriver.field;
import static com.seldanix.dating.app.matcher.AppDriver.home;
import static com.seldanix.dating.app.matcher.AppDriver.login;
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

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.fragments.CardItemAdapter;
import com.seldanix.dating.app.matcher.fragments.CardItemAdapter2;
import com.seldanix.dating.app.matcher.internals.CardStackView;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.Me;
import com.squareup.picasso.Picasso;

import io.socket.client.Socket;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Swiping the cards, and the user's own card. */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    private static View top(CardStackView stack) throws InterruptedException {
        // The stack may have no children yet, and getChildAt(-1) on an empty ViewGroup returns
        // null, so the wait has to come first.
        waitUntil(() -> stack.getChildCount() > 0);
        // Later children are drawn above earlier ones unless the drawing order is changed, so the
        // last child is the card on top.
        return stack.getChildAt(stack.getChildCount() - 1);
    }

    private static boolean shows(View card, String text) {
        // Matches whole text entries only: "Alex, 29" must equal one text exactly, and a text that
        // merely contains it does not count.
        return texts(card).contains(text);
    }

    @Test
    public void cardShowsThePersonAsTheStandInSendsIt() throws Exception {
        HomeActivity home = home("Alex");
        CardStackView stack = (CardStackView) screen(home);
        View card = top(stack);
        // Reads the first person of the backend's cards answer for the same token; the asserts
        // below expect the top card to be that person, with her distance and three percentages
        // shown unchanged.
        JSONObject clara = new JSONArray(call("cards", new Me(home).loadToken(), null)).getJSONObject(0);
        List<String> texts = texts(card);
        // The texts are the failure message, so a mismatch shows what the card did display; the
        // expected age comes from age(1990, 1, 5) rather than a fixed number.
        assertTrue(texts.toString(), texts.contains("Clara, " + age(1990, 1, 5)));
        assertTrue(texts.contains(clara.getInt("distance") + " km"));
        assertTrue(texts.contains("Shared interests: " + clara.getInt("number1") + " %"));
        assertTrue(texts.contains("Age match: " + clara.getInt("number2") + " %"));
        assertTrue(texts.contains("Nearness: " + clara.getInt("number3") + " %"));
        assertTrue(texts.contains("Doctor"));
        // seen 3 hours ago: the recently-online icon shows
        assertEquals(View.VISIBLE, card.findViewById(R.id.notification).getVisibility());
        // and its picture loads, also when it is the first that Picasso loads
        Field picasso = Picasso.class.getDeclaredField("singleton");
        // Picasso.singleton is static, so set takes null as the target and clears it, and the next
        // load has to build a new Picasso instance.
        picasso.setAccessible(true);
        picasso.set(null, null);
        // The adapter is a private field of the stack; getView for position 0 with no view to
        // reuse inflates and binds a new card, which starts the badge load.
        ImageView badge = ((ArrayAdapter<?>) field(stack, "adapter")).getView(0, null, stack).findViewById(R.id.notification);
        // A non-null drawable shows that the load finished on the new Picasso instance.
        waitUntil(() -> badge.getDrawable() != null);
    }

    @Test
    public void aRecycledCardShowsTheNextPersonWithoutBirthdayPictureOrGender() throws Exception {
        HomeActivity home = home("Alex");
        // A bare CardStackView serves only as the parent passed to both adapters.
        CardStackView stack = new CardStackView(home);
        for (ArrayAdapter<People> adapter : List.of(new CardItemAdapter(home, stack), new CardItemAdapter2(home, stack))) {
            adapter.addAll(people(People.class, KIM, LOU));
            // Position 0 is bound first and its view is handed back for position 1, so anything
            // Kim's binding set that Lou's binding does not overwrite stays on the card.
            View card = adapter.getView(1, adapter.getView(0, null, stack), stack);
            // Only "Lou", with no ", age" suffix, is expected in the name view.
            assertEquals(List.of("Lou"), texts(card.findViewById(R.id.item_card_name)));
            // A null drawable means the first person's picture was not left on the reused image
            // view.
            assertNull(((ImageView) card.findViewById(R.id.item_card_image)).getDrawable());
        }
    }

    @Test
    public void eachTapDisconnectsTheSocketBeforeItOnceItsEventIsOut() throws Exception {
        // Dana's first card is Alex and the next is Bella, as the two visits awaited below show.
        CardStackView stack = (CardStackView) screen(home("Dana"));
        View alex = top(stack);
        Object adapter = field(stack, "adapter");
        // The socket is a private field of the adapter, read by reflection; this one belongs to
        // the card shown before any tap.
        Socket shown = (Socket) field(adapter, "socket");
        // Waits for the connection before clicking; if it never connected, the final
        // !shown.connected() check would hold without proving anything.
        waitUntil(shown::connected);
        // The log position taken before the clicks is what waitForLog gets as its starting point.
        int mark = logLines();
        alex.findViewById(R.id.buttonNo_1).performClick();
        // Read again after the tap, as the field may then hold another socket; both must end
        // disconnected.
        Socket tapped = (Socket) field(adapter, "socket");
        // Waits for the swiped card to leave the top, so the second click lands on Bella's card
        // and not on Alex's again.
        waitUntil(() -> stack.getChildAt(stack.getChildCount() - 1) != alex);
        top(stack).findViewById(R.id.buttonNo_1).performClick();
        // One visit event per tap, each naming the recipient of the card that was tapped.
        waitForLog(mark, "client-visit:message", "\"username\":\"Dana\"", "\"recipientname\":\"Alex\"");
        waitForLog(mark, "client-visit:message", "\"username\":\"Dana\"", "\"recipientname\":\"Bella\"");
        // Neither socket may stay connected once its event has gone out.
        waitUntil(() -> !shown.connected() && !tapped.connected());
    }

    @Test
    public void yesStoresLikeSwipesRightAndTellsTheBackend() throws Exception {
        CardStackView stack = (CardStackView) screen(home("Erik"));
        View alex = top(stack);
        // Erik's first card is Alex.
        assertTrue(shows(alex, "Alex, " + age(1995, 3, 10)));
        int mark = logLines();
        alex.findViewById(R.id.buttonYes_1).performClick();
        waitUntil(() -> shows(stack.getChildAt(stack.getChildCount() - 1), "Bella, " + age(1997, 7, 21)));
        // Yes throws the card 8000 px to the right; the no test expects -8000.
        assertEquals(8000f, alex.getTranslationX(), 0f);
        waitForLog(mark, "client-like:message", "\"username\":\"Erik\"", "\"recipientname\":\"Alex\"");
        // Likes are read from the liked user's side, so the check needs a token for Alex.
        String alexToken = login("Alex").getString("token");
        waitUntil(() -> call("likes", alexToken, null).contains("\"Erik\""));
        // Liking also drops Alex from Erik's cards; no wait is needed here, since the like is
        // already stored.
        assertFalse(call("cards", new Me(stack.getContext()).loadToken(), null).contains("\"Alex\""));
    }

    @Test
    public void noStoresReviewAndVisitAndSwipesLeft() throws Exception {
        CardStackView stack = (CardStackView) screen(home("Finn"));
        View alex = top(stack);
        int mark = logLines();
        alex.findViewById(R.id.buttonNo_1).performClick();
        waitUntil(() -> shows(stack.getChildAt(stack.getChildCount() - 1), "Bella, " + age(1997, 7, 21)));
        // The mirror of the yes swipe: the card goes 8000 px to the left.
        assertEquals(-8000f, alex.getTranslationX(), 0f);
        waitForLog(mark, "client-visit:message", "\"username\":\"Finn\"", "\"recipientname\":\"Alex\"");
        String token = new Me(stack.getContext()).loadToken();
        // Polled, because removing Alex from Finn's cards may land on the backend only after the
        // swipe.
        waitUntil(() -> !call("cards", token, null).contains("\"Alex\""));
        // A no must not be stored as a like for Alex.
        assertFalse(call("likes", login("Alex").getString("token"), null).contains("\"Finn\""));
    }

    @Test
    public void myCardShowsTheSignedInUserWithoutButtons() throws Exception {
        HomeActivity home = home("Alex");
        // The my_card button switches the screen to a stack holding the signed-in user's own card.
        home.findViewById(R.id.my_card).performClick();
        View card = top((CardStackView) screen(home));
        assertTrue(shows(card, "Alex, " + age(1995, 3, 10)));
        // findViewById returns null when no view with that id is in the tree, so the card has no
        // yes button.
        assertNull(card.findViewById(R.id.buttonYes_1));
    }
}

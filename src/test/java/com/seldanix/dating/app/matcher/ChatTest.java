/*
 * Robolectric tests of the chats list and of one conversation, seen by a seeded user whose one
 * chat is with another seeded user. chats() opens the chats screen and returns the single row once
 * it is laid out; lastMessage picks the row's last-message view. One test pushes a chat event from
 * a second Socket.IO client and checks that the row takes the new text in bold, then clears
 * ChatFragmentTest's static fields so later tests do not see them. The last test sends a message
 * from the conversation screen and checks through the backend that the partner receives it unread.
 */
package com.seldanix.dating.app.matcher;

import static com.seldanix.dating.app.matcher.AppDriver.call;
import static com.seldanix.dating.app.matcher.AppDriver.home;
import static com.seldanix.dating.app.matcher.AppDriver.login;
import static com.seldanix.dating.app.matcher.AppDriver.next;
import static com.seldanix.dating.app.matcher.AppDriver.texts;
import static com.seldanix.dating.app.matcher.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.seldanix.dating.app.matcher.activities.ChatActivity;
import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.fragments.ChatFragmentTest;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Alex's chats and his conversation with Bella. In name order: the seeded unseen
 * message is looked at first, as opening the conversation marks it seen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** Alex's chats screen, once its one row shows. */
    private static View chats(HomeActivity home) throws InterruptedException {
        home.findViewById(R.id.chats).performClick();
        ViewGroup container = home.findViewById(R.id.container);
        // Both parts are needed: the container can hold the list before any row is laid out, and
        // this user is expected to have exactly one chat row.
        waitUntil(() -> container.getChildCount() > 0
                && ((RecyclerView) container.getChildAt(0)).getChildCount() == 1);
        return ((RecyclerView) container.getChildAt(0)).getChildAt(0);
    }

    private static TextView lastMessage(View row) {
        // tv_blah holds the row's last message.
        return row.findViewById(R.id.tv_blah);
    }

    @Test
    public void chatsShowSeededConversationBoldWhileUnseen() throws Exception {
        View row = chats(home("Alex"));
        // The row's texts in order: the partner's name, then the seeded last message.
        assertEquals(List.of("Bella", "Hi Alex, how are you?"), texts(row));
        assertEquals(Typeface.BOLD, lastMessage(row).getTypeface().getStyle());
        // notification2 is the row's unseen marker.
        assertEquals(View.VISIBLE, row.findViewById(R.id.notification2).getVisibility());
    }

    @Test
    public void messageArrivingOverSocketMakesTheRowBoldWithItsText() throws Exception {
        View row = chats(home("Alex"));
        // IO.socket only builds a second client for Bella; connect() opens it.
        Socket bella = IO.socket("https://backend.example/");
        bella.connect();
        // Sender u2 and recipient u1, with names, the current time and the text, are the fields
        // the event carries.
        bella.emit("client-chat:message", new JSONObject().put("user", "u2").put("recipient", "u1")
                .put("username", "Bella").put("recipientname", "Alex")
                .put("time", System.currentTimeMillis()).put("message", "Are you there?"));
        // The row picks up the pushed text without being reloaded.
        waitUntil(() -> lastMessage(row).getText().toString().equals("Are you there?"));
        assertEquals(Typeface.BOLD, lastMessage(row).getTypeface().getStyle());
        // The fragment records the bold row's sender id in a static field.
        assertEquals("u2", ChatFragmentTest.bold);
        bella.disconnect();
        // These statics outlive the test, so they are reset here.
        ChatFragmentTest.bold = "";
        ChatFragmentTest.boldMessage = "";
    }

    @Test
    public void tapOpensConversationAndSendingStoresTheMessage() throws Exception {
        HomeActivity home = home("Alex");
        chats(home).performClick();
        // Home must have started the conversation screen, which next returns.
        ChatActivity chat = next(home, ChatActivity.class);
        TextView name = chat.findViewById(R.id.chat_name);
        assertEquals("Bella", name.getText().toString());
        // Messages load after the screen opens, so the test waits for the seeded one.
        waitUntil(() -> texts(chat).contains("Bella: Hi Alex, how are you?"));
        // Alex's seeded message must be listed before Bella's reply.
        assertTrue(texts(chat).indexOf("Alex: Hi Bella!") < texts(chat).indexOf("Bella: Hi Alex, how are you?"));

        ((EditText) chat.findViewById(R.id.message_input)).setText("See you soon");
        chat.findViewById(R.id.send).performClick();
        waitUntil(() -> texts(chat).contains("Alex: See you soon"));
        String bellaToken = login("Bella").getString("token");
        // The stored message reaches Bella's chats asynchronously, so they are polled until it
        // shows.
        waitUntil(() -> call("chats", bellaToken, null).contains("See you soon"));
        JSONObject withAlex = new JSONArray(call("chats", bellaToken, null)).getJSONObject(0);
        assertEquals("See you soon", withAlex.getString("message"));
        // From Bella's side the new message is unread and addressed to her.
        assertFalse(withAlex.getBoolean("messageSeen"));
        assertTrue(withAlex.getBoolean("messageIsForMe"));
    }
}

/*
 * Shows one conversation between the signed-in user and the partner named by the intent extras,
 * and sends new messages to that partner. History comes from HomeActivity.loadList, live messages
 * arrive over a socket, and sent messages go out on the same socket. All of them pass through
 * show, which appends a "name: text" line to the list's adapter. The socket is opened in onCreate
 * and disconnected in onDestroy.
 */
package com.seldanix.dating.app.matcher.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.utils.Me;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversation with one person, oldest message first, and an input to send more. Opened by
 * ChatAdapter.
 */
public class ChatActivity extends AppCompatActivity {
    private Socket socket;
    private ArrayAdapter<String> messages;
    /**
     * myId and myName come from the signed-in user's stored record; id and name identify the
     * partner and are read from the intent before anything uses them.
     */
    private String myId, myName, id, name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        id = getIntent().getStringExtra("com.seldanix.dating.app.matcher.ChatActivity.id");
        name = getIntent().getStringExtra("com.seldanix.dating.app.matcher.ChatActivity.name");
        Me me = new Me(this);
        myId = me.loadMe().get_id();
        myName = me.loadMe().getFirst_name();

        ((TextView) findViewById(R.id.chat_name)).setText(name);
        messages = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.messages)).setAdapter(messages);
        HomeActivity.loadList(this, "messages?_id=" + id, JsonObject[].class, new HomeActivity.ListLoaded<JsonObject>() {
            @Override
            public void loaded(ArrayList<JsonObject> list) {
                // loadList calls back on the main thread, so lines are added directly; a failed
                // load gives an empty list and no history.
                for (JsonObject message : list) {
                    show(message.get("user").getAsString(), message.get("message").getAsString());
                }
            }
        });

        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        socket.on("server-chat:message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                final JSONObject message = (JSONObject) args[0];
                // Keeps only messages from the open partner to this user; optString turns a
                // missing key into an empty string, which does not match.
                if (id.equals(message.optString("user")) && myId.equals(message.optString("recipient"))) {
                    // The listener runs off the main thread, and the adapter must be changed on
                    // it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(id, message.optString("message"));
                        }
                    });
                }
            }
        });
        socket.connect();

        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText input = (EditText) findViewById(R.id.message_input);
                // No check for empty text: an empty input is still sent and shown.
                String text = input.getText().toString();
                JSONObject json = new JSONObject();
                try {
                    json.put("user", myId)
                            .put("recipient", id)
                            .put("username", myName)
                            .put("recipientname", name)
                            .put("time", new Date().getTime())
                            .put("message", text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                socket.emit("client-chat:message", json);
                // Shown locally because the listener only accepts messages from the partner, so
                // the user's own message would not come back into the list.
                show(myId, text);
                input.setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every listener after disconnecting stops later callbacks from reaching the
        // finished activity.
        socket.disconnect();
        socket.off();
    }

    private void show(String sender, String text) {
        // Any sender other than the partner, myId included, gets the user's own first name; with
        // id "k" and name "Kim", show("k", "Hi") adds "Kim: Hi".
        messages.add((sender.equals(id) ? name : myName) + ": " + text);
    }
}

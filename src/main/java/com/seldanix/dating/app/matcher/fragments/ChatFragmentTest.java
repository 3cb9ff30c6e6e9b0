/*
 * Shows the chats list, filled once through HomeActivity.loadList. A socket opened with each view
 * listens for messages to the signed-in user, stores the sender and text in the static fields and
 * redraws the list. The socket's life follows the view: it connects in onCreateView and
 * disconnects in onDestroyView.
 */
package com.seldanix.dating.app.matcher.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.Me;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The chats screen: one row a conversation (ChatAdapter). A message to the signed-in user that
 * arrives over the socket while the list shows makes its sender's row bold with its text.
 */
public class ChatFragmentTest extends Fragment {
    /**
     * Static and public, so other classes can read them; they start empty and keep the last values
     * after the fragment is gone.
     */
    public static String bold = "";
    public static String boldMessage = "";
    private Socket socket;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final ArrayList<People> chats = new ArrayList<>();
        final ChatAdapter adapter = new ChatAdapter(chats, activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(adapter);
        HomeActivity.loadList(activity, "chats", People[].class, new HomeActivity.ListLoaded<People>() {
            @Override
            public void loaded(ArrayList<People> list) {
                chats.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });

        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        // Read once per view; a later sign-in as someone else is not seen by this listener.
        final String myId = new Me(activity).loadId();
        socket.on("server-chat:message", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                JSONObject message = (JSONObject) args[0];
                // Only the recipient is checked, so a message from anyone to this user sets the
                // fields.
                if (myId.equals(message.optString("recipient"))) {
                    bold = message.optString("user");
                    boldMessage = message.optString("message");
                    // The socket calls back off the main thread, and notifyDataSetChanged must run
                    // on it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
        socket.connect();
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with connect in onCreateView, so each new view opens one socket and closes it
        // here.
        socket.disconnect();
        socket.off();
    }
}

/*
 * Turns each People item into a swipeable card for a CardStackView and wires the card's yes and no
 * buttons. getView reuses an inflated item_card layout through a tagged ViewHolder. It fills in
 * the name and age from a birthday in Unix seconds, an online marker from a last-seen time in
 * seconds, the distance, three compatibility percentages, the work text and a photo loaded by
 * Picasso, with a placeholder chosen by gender. A tap sends a review request (and, for no, a visit
 * request), swipes the card away and emits a socket.io event. The socket field is shared by every
 * card and replaced on each tap, and disconnectWhenSent closes the socket being replaced.
 */
package com.seldanix.dating.app.matcher.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.internals.CardStackView;
import com.seldanix.dating.app.matcher.internals.SwipeDirection;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.requests.ReviewRequest;
import com.seldanix.dating.app.matcher.requests.VisitRequest;
import com.seldanix.dating.app.matcher.utils.Me;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.thread.EventThread;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

public class CardItemAdapter extends ArrayAdapter<People> {
    public Context mContext;
    private CardStackView cardStackView;
    private Activity activity;
    private People people;
    /**
     * The one socket all cards share: getView connects it, and each button tap swaps in a new one,
     * so it holds the socket made by the latest tap, or by the constructor before any tap.
     */
    private Socket socket;
    /**
     * Overwritten by every tap with the sender's and recipient's ids and first names; only the
     * latest tap's values remain.
     */
    private String myId, username, name, userid;

    /**
     * Builds the first socket without connecting it; the first getView call connects it.
     */
    public CardItemAdapter(Activity activity, CardStackView cardStackView) {
        super(activity, 0);
        try {
            socket = IO.socket("https://socket-server.example/");
        } catch (URISyntaxException e) {
            // A malformed URI is only logged, and the socket field then stays null.
            Log.d("myTag", e.getMessage());
        }
        this.activity = activity;
        this.mContext = activity;
        this.cardStackView = cardStackView;
    }

    /**
     * Called for each visible position; contentView is a card returned earlier that is now being
     * refilled, or null when a new one must be inflated.
     */
    @NonNull
    @Override
    public View getView(int position, View contentView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Inflating once per card and caching the looked-up views in the tag saves repeated
        // findViewById calls; a reused card keeps its old content in any view that is not set
        // again below.
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.item_card, parent, false);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        //here we get the people at position
        final People spot = getItem(position);

        // May be null, and then neither photo fallback sets a placeholder, so the image stays
        // cleared.
        Boolean isMale = spot.getGender();

        // Connects whatever socket the field holds now, which after a tap is the one that tap
        // made.
        socket.connect();

        try {
            // A birthday is a Unix time in seconds. A null or non-numeric value, or exactly the
            // string "791685555", is shown as the first name without an age.
            if (spot.getUser_birthday() != null && !spot.getUser_birthday().equals("791685555")) {
                // Throws for non-numeric text, and the catch turns that into a name-only label.
                Long birth = Long.parseLong(spot.getUser_birthday());
                //*1000 is to convert seconds to milliseconds
                Date time = new Date(birth * 1000);
                // Formatting in the default time zone gives the calendar day on this device, which
                // is rebuilt as a Joda LocalDate for whole-year arithmetic.
                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                String year = formatYear.format(time);
                SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                String month = formatMonth.format(time);
                SimpleDateFormat formatDay = new SimpleDateFormat("dd");
                String day = formatDay.format(time);
                LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                LocalDate now = new LocalDate();
                // Counts only completed years: if this year's birthday is still a few days away,
                // the result is one less than the difference of the two year numbers.
                Years age = Years.yearsBetween(dt, now);
                holder.name.setText(spot.getFirst_name() + ", " + age.getYears());
            } else {
                holder.name.setText(spot.getFirst_name());
            }
        } catch (Exception e) {
            e.printStackTrace();
            holder.name.setText(spot.getFirst_name());
        }

        //online or offline
        DateTime date = DateTime.now();

        // Both cutoffs are in seconds, to match the online value. A last-seen time 10 minutes ago
        // beats the 30-minute cutoff and gets online_1. One 5 hours ago fails that test but beats
        // the 720-minute (12-hour) cutoff, so it gets not_online_1. Anything older hides the
        // marker.
        Long dateMinutesBack = date.minusMinutes(30).getMillis() / 1000;
        Long dateMinutes = date.minusMinutes(720).getMillis() / 1000;
        try {
            // A null or non-numeric value throws here, and the catch leaves the marker as the
            // reused card last had it.
            Long online = Long.parseLong(spot.getOnline());
            if (online > dateMinutesBack) {
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(R.drawable.online_1).into(holder.mNotification);
            } else if (online > dateMinutes) {
                holder.mNotification.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(R.drawable.not_online_1).into(holder.mNotification);
            } else {
                holder.mNotification.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        holder.distance.setText(spot.getDistance() + " " + getContext().getResources().getString(R.string.km));

        holder.match.setText(getContext().getResources().getString(R.string.compatibility));
        // Each line reads as label, colon, value and a percent sign, with the labels taken from
        // string resources.
        holder.number1.setText(getContext().getResources().getString(R.string.number1) + ": " + spot.getNumber1() + " %");
        holder.number2.setText(getContext().getResources().getString(R.string.number2) + ": " + spot.getNumber2() + " %");
        holder.number3.setText(getContext().getResources().getString(R.string.number3) + ": " + spot.getNumber3() + " %");

        holder.work.setText(spot.getWork());

        // Like: records a yes review, swipes the card right, then notifies the socket server.
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewRequest reviewRequest = new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(),
                        spot.get_id(), "yes");
                reviewRequest.makeRequest();
                // The large positive x together with SwipeDirection.Right asks CardStackView to
                // throw the card off to the right.
                cardStackView.swipe(new android.graphics.Point(8000, 0), SwipeDirection.Right);

                // reconnect the socket and send the like event
                try {
                    // Each tap puts a new Socket into the field and reconnects it, so the emit
                    // below goes through the socket made on this tap. The one it replaces is let go
                    // once what was emitted on it has gone out.
                    disconnectWhenSent(socket);
                    socket = IO.socket("https://socket-server.example/");
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }

                // Starts the fresh socket's connection; the emit below does not wait for it to
                // finish.
                socket.disconnect();
                socket.connect();

                Date date = new Date();
                long currentTime = date.getTime(); //this already gives the epoch time stamp in milliseconds

                // The signed-in user's id and first name come from Me, and the recipient's come
                // from this card's People item.
                Me me = new Me(getContext());
                myId = me.loadMe().get_id();
                username = me.loadMe().getFirst_name();

                name = spot.getFirst_name();
                userid = spot.get_id();

                // The payload holds the sender id and name, the recipient id and name, and the tap
                // time in epoch milliseconds.
                JSONObject json = new JSONObject();
                try {
                    json.put("user", myId);
                    json.put("recipient", userid);
                    json.put("username", username);
                    json.put("recipientname", name);
                    json.put("time", currentTime);
                    // A socket.io client socket that is not yet connected queues emitted events
                    // and sends them once its connection opens.
                    socket.emit("client-like:message", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Reached when building the JSON fails; nothing is emitted in that case.
                    makeToast("something went wrong");
                }
            }
        });

        // Pass: records a no review plus a visit, swipes the card left, then emits a visit event
        // the same way the like handler emits its like.
        holder.block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewRequest reviewRequest = new ReviewRequest(activity, new Me(getContext()).loadMe().get_id(),
                        spot.get_id(), "no");
                reviewRequest.makeRequest();
                VisitRequest visitRequest = new VisitRequest(activity, new Me(getContext()).loadMe().get_id(),
                        spot.get_id(), "yes");
                visitRequest.makeRequest();
                // Mirror of the like swipe, with a negative x and SwipeDirection.Left.
                cardStackView.swipe(new android.graphics.Point(-8000, 0), SwipeDirection.Left);

                // reconnect the socket and send the visit event
                try {
                    // Same socket swap as in the like handler: the old socket is closed once its
                    // queued events are out.
                    disconnectWhenSent(socket);
                    socket = IO.socket("https://socket-server.example/");
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }

                socket.disconnect();
                socket.connect();

                Date date = new Date();
                long currentTime = date.getTime(); //this already gives the epoch time stamp in milliseconds

                Me me = new Me(getContext());
                myId = me.loadMe().get_id();
                username = me.loadMe().getFirst_name();

                name = spot.getFirst_name();
                userid = spot.get_id();

                JSONObject json = new JSONObject();
                try {
                    json.put("user", myId);
                    json.put("recipient", spot.get_id());
                    json.put("username", username);
                    json.put("recipientname", name);
                    json.put("time", currentTime);
                    socket.emit("client-visit:message", json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    makeToast("something went wrong");
                }
            }
        });

        // A recycled card drops the previous person's photo and any load still on its way.
        Picasso.with(activity).cancelRequest(holder.image);
        holder.image.setImageDrawable(null);
        // An empty picture string skips Picasso and goes straight to the gender placeholder.
        if (!spot.getPicture().equals("")) {
            Picasso.with(activity)
                    .load(spot.getPicture())
                    .fit()
                    .centerCrop()
                    .into(holder.image, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // A failed load falls back to the same placeholders as an empty
                            // picture; with a null gender the image stays empty.
                            if (isMale != null) {
                                if (isMale) {
                                    Log.d("Picasso", "Image load failed");
                                    // Decodes the drawable resource to a bitmap and wraps it in a
                                    // RoundedBitmapDrawable before showing it.
                                    Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
                                            R.drawable.placeholder_male);
                                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                                    holder.image.setImageDrawable(drw);
                                } else {
                                    Log.d("Picasso", "Image load failed");
                                    Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
                                            R.drawable.placeholder_female);
                                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                                    holder.image.setImageDrawable(drw);
                                }
                            }
                        }
                    });
        } else {
            if (isMale != null) {
                if (isMale) {
                    Log.d("Picasso", "Image load failed");
                    Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
                            R.drawable.placeholder_male);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                    holder.image.setImageDrawable(drw);
                } else {
                    Log.d("Picasso", "Image load failed");
                    Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),
                            R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(getContext().getResources(), icon);
                    holder.image.setImageDrawable(drw);
                }
            }
        }

        return contentView;
    }

    private void removeFirst() {
    }

    /**
     * Disconnects a socket that a tap has replaced: at once when it is connected, since what was
     * emitted on it has then gone out, else as soon as it connects and sends what it holds.
     */
    private static void disconnectWhenSent(final Socket previous) {
        // Runs on the socket.io event thread, where the socket's own connect handling also runs,
        // so the connected check and the once listener cannot interleave with the connection
        // opening.
        EventThread.exec(new Runnable() {
            @Override
            public void run() {
                if (previous.connected()) {
                    previous.disconnect();
                } else {
                    // once drops the listener after it fires, so this disconnect runs at most one
                    // time.
                    previous.once(Socket.EVENT_CONNECT, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            previous.disconnect();
                        }
                    });
                }
            }
        });
    }

    /**
     * Caches the views of one inflated item_card so that rebinding skips the lookups.
     */
    private class ViewHolder {
        public TextView name;
        public TextView distance;
        public TextView match;
        public TextView number1;
        public TextView number2;
        public TextView number3;
        public TextView about;
        public TextView work;
        public TextView education;
        public ImageButton button;
        public ImageButton block;
        public ImageView mNotification;
        public ImageView image;

        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.item_card_name);
            distance = (TextView) view.findViewById(R.id.item_card_distance);
            match = (TextView) view.findViewById(R.id.match);
            number1 = (TextView) view.findViewById(R.id.item_card_number1);
            number2 = (TextView) view.findViewById(R.id.item_card_number2);
            number3 = (TextView) view.findViewById(R.id.item_card_number3);
            work = (TextView) view.findViewById(R.id.item_card_work);
            mNotification = (ImageView) view.findViewById(R.id.notification);
            image = (ImageView) view.findViewById(R.id.item_card_image);
            button = (ImageButton) view.findViewById(R.id.buttonYes_1);
            block = (ImageButton) view.findViewById(R.id.buttonNo_1);
        }
    }

    /**
     * Shows a long toast on the adapter's context; any failure while showing it is only printed.
     */
    private void makeToast(String s) {
        try {
            Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

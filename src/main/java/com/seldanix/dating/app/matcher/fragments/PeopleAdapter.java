/*
 * Binds a list of People to grid cards. onCreateViewHolder picks one of two layouts depending on
 * the Android version, and onBindViewHolder shows the first name, distance in kilometres, an
 * online badge, and a round photo or gender placeholder. Each card's tap handler reads the item at
 * the holder's current position and passes its fields to DetailActivity1 through Intent extras. It
 * then starts that activity and emits a client-visit:message event naming the current user, the
 * tapped person and a millisecond timestamp. Each adapter owns one Socket.IO client, which is
 * connected on every bind and disconnected when the adapter leaves its RecyclerView.
 */
package com.seldanix.dating.app.matcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.activities.DetailActivity1;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.CircleTransform;
import com.seldanix.dating.app.matcher.utils.Me;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that shows people in a grid with first name, distance, an online badge and a round
 * photo. Tapping a card opens DetailActivity1 and reports the visit over the socket.
 */
public class PeopleAdapter extends RecyclerView.Adapter<PeopleAdapter.MyViewHolder> {
    /**
     * The list is held by reference. Binding and the tap handler both compare positions with its
     * current size before reading from it.
     */
    private ArrayList<People> mDataset;
    /**
     * Used for Picasso, for placeholder resources, for building Me and for starting the detail
     * activity, so it has to be able to start activities.
     */
    public Context mContext;
    /**
     * Socket.IO client created once per adapter by the initializer below, connected in
     * onBindViewHolder, used by the tap handler to emit visits, and disconnected on detach.
     */
    private Socket socket;
    /**
     * Holds the first name of the most recently tapped person, read back from the intent that was
     * just built.
     */
    private String recipientname;

    {
        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
    }

    /**
     * Looks up each card's views once. mText shows the distance and mNotification shows the online
     * badge.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mTextView;
        public ImageView mImageView;
        public CardView mCardView;
        public TextView mText;
        public ImageView mNotification;

        public MyViewHolder(View v) {
            super(v);
            mCardView = v.findViewById(R.id.card_view);
            mTextView = v.findViewById(R.id.tv_text);
            mText = v.findViewById(R.id.tv_blah);
            mImageView = v.findViewById(R.id.iv_image);
            mNotification = v.findViewById(R.id.notification);
        }
    }

    /**
     * JodaTimeAndroid.init has to run before DateTime.now is used in onBindViewHolder.
     */
    public PeopleAdapter(ArrayList<People> myDataset, Context context) {
        mDataset = myDataset;
        mContext = context;
        JodaTimeAndroid.init(context);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        View v;
        // KitKat and older get small_card_item, later versions card_item_grid. viewType is
        // ignored, so all items on one device share a layout.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);
        }else{
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_grid, parent, false);
        }
        PeopleAdapter.MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        People people;
        // Out-of-range positions bind nothing, and a null entry is turned into an exception whose
        // catch returns early.
        if (mDataset.size() > position && mDataset.size() != 0) {
            try {
                people = mDataset.get(position);
                if (people == null) {
                    throw new Exception("Out of boundaries");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            String first_name = people.getFirst_name();
            int inDistance = people.getDistance();
            final String imageUrl = people.getPicture();
            final Boolean gender = people.getGender();
            DateTime date = DateTime.now();

            // Seen within 30 minutes counts as online, within 12 hours as recently online
            Long dateMinutesBack = (date.minusMinutes(30).getMillis())/1000;
            // Cutoffs are in Unix seconds to match the online field. With now at 100000 s they are
            // 98200 and 56800, so 99000 shows online_1, 60000 shows not_online_1 and 50000 hides
            // the badge.
            Long dateMinutes = (date.minusMinutes(720).getMillis())/1000;
            try {
                // A null or non-numeric online value throws and is printed, and this bind then
                // does not set the badge.
                Long online = Long.parseLong(people.getOnline());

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




            holder.mTextView.setText(first_name);
            // getDistance is an int shown as whole kilometres with no further rounding here, so 12
            // reads "12 km".
            holder.mText.setText(inDistance + " km");
            // Connects on every bind, and the connection is kept until onDetachedFromRecyclerView.
            socket.connect();
            // Replaces any listener left from the holder's previous binding.
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mContext;
                    // The position is read when the card is tapped, because items can move after
                    // binding. NO_POSITION means the holder is no longer tied to an item.
                    Integer pos = holder.getAdapterPosition();

                    // Skips taps whose item was removed since binding or whose holder is no longer
                    // tied to an item.
                    if (mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {
                        People people = mDataset.get(pos);
                        Intent intent = new Intent(context, DetailActivity1.class);
                        // The extra keys are the detail activity's qualified name plus a field
                        // suffix, and the reader has to use identical strings.
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.name", people.getFirst_name());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture", people.getPicture());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture1", people.getPicture1());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture2", people.getPicture2());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture3", people.getPicture3());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture4", people.getPicture4());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.birthday", people.getUser_birthday());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.about", people.getAbout());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.id", people.get_id());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.education", people.getEducation());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.online", people.getOnline());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.work", people.getWork());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.hobbies", people.getHobbies());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.gender", people.getGender());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.location", people.getLocation());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.androidID", people.getAndroidID());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.iosID", people.getIosID());
                        intent.putExtra("com.seldanix.dating.app.matcher.DetailActivity1.latitude", people.getlatitude());
                        // The detail screen is requested first, and the visit event is built and
                        // sent only afterwards.
                        context.startActivity(intent);
                        // The event timestamp is in milliseconds, unlike the second-based online
                        // values.
                        Date date = new Date();
                        long now = date.getTime();
                        // The sender's id and first name come from two separate loadMe calls, and
                        // the recipient's from the tapped item.
                        Me me = new Me(mContext);
                        recipientname = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.name");
                        String username = me.loadMe().getFirst_name();
                        String myId = me.loadMe().get_id();
                        JSONObject json = new JSONObject();
                        try {
                            json.put("user", myId);
                            json.put("recipient", people.get_id());
                            json.put("username", username);
                            json.put("recipientname", recipientname);
                            json.put("time", now);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // If a put threw, the object is still sent carrying the fields added
                        // before the failure.
                        socket.emit("client-visit:message", json);


                    }
                }
            });

            // A recycled card drops the previous person's photo and any load still on its way.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
            // imageUrl must not be null. An empty string selects a placeholder, none for a null
            // gender.
            if (!imageUrl.equals("")) {
                // Network photos are passed through CircleTransform before display, so they appear
                // round like the placeholders below.
                Picasso.with(mContext).load(imageUrl).transform(new CircleTransform()).into(holder.mImageView);//network
            } else {
                // Boolean.TRUE.equals and Boolean.FALSE.equals never unbox, so a null gender
                // matches neither branch and the image stays cleared.
                if (Boolean.TRUE.equals(gender)) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_male);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    // setCircular(true) rounds the placeholder to match the transformed network
                    // photos.
                    drw.setCircular(true);
                    holder.mImageView.setImageDrawable(drw);
                } else if (Boolean.FALSE.equals(gender)) {
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    drw.setCircular(true);
                    holder.mImageView.setImageDrawable(drw);
                }
            }

        }
    }


    @Override
    public int getItemCount() {

        // A null list counts as empty, so binding is never attempted against it.
        return mDataset != null ? mDataset.size() : 0;
    }

    /**
     * The list lets go of this adapter when its screen goes, and with it the socket that binding
     * connected.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        socket.disconnect();
    }

    /**
     * Turns a Unix-seconds string into month/day/year text in the default time zone. An empty
     * string gives an empty string, while null or non-numeric input throws.
     */
    private String getDate(String date) {
        if (date.equals("")) {
            return "";
        } else {
            Long timestamp = Long.parseLong(date);
            Date time = new Date((timestamp) * 1000);

            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            String year;
            if (formatYear.format(time).split("").length > 2) {
                year = formatYear.format(time);
            } else {
                year = "0" + formatYear.format(time);
            }

            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            String month;
            if (formatMonth.format(time).split("").length > 2) {
                month = formatMonth.format(time);
            } else {
                month = "0" + formatMonth.format(time);
            }

            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String day;
            if (formatDay.format(time).split("").length > 2) {
                day = formatDay.format(time);
            } else {
                day = "0" + formatDay.format(time);
            }
            return month + '/' + day + '/' + year;
        }
    }

    /**
     * Shows a long toast and prints, without rethrowing, any exception raised while building or
     * showing it.
     */
    private void makeToast(String str) {
        try {
            Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

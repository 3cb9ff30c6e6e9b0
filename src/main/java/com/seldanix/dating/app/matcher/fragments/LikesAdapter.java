/*
 * Feeds a RecyclerView of person cards from a list of People that the caller passes in and can
 * replace through updateData. Each bind fills one card: an online dot picked from the last-online
 * time in seconds, the first name with an age worked out from the birthday, and either the photo
 * loaded by Picasso with a circle crop or a gender placeholder. A click reads the card's current
 * position, packs that person's profile fields into an Intent and starts DetailActivity1. One
 * Socket.IO socket is created with the adapter, connected on every bind and disconnected when the
 * adapter leaves its RecyclerView.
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
import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

// CARD VIEW ADAPTER (DATA FOR EVERY CARD IS SET HERE)

public class LikesAdapter extends RecyclerView.Adapter<LikesAdapter.MyViewHolder> {
    /**
     * The caller's own list, not a copy, so updateData and the caller both change the same object.
     */
    private ArrayList<People> mDataset;
    private String recipientname;
    /**
     * Built once in the constructor; it stays null if the URI cannot be parsed, because that error
     * is only logged.
     */
    private Socket socket;

    public Context mContext;

    /**
     * JodaTimeAndroid.init must run before any bind, since binding calls DateTime.now and
     * LocalDate, which need the time-zone data it loads.
     */
    public LikesAdapter (ArrayList<People> myDataset, Context context) {
        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
        mDataset = myDataset;
        mContext = context;
        JodaTimeAndroid.init(context);
    }
    /**
     * viewModels must not be the same list object as mDataset, because clear() would empty it
     * before addAll copies anything back.
     */
    public void updateData(ArrayList<People> viewModels) {
        mDataset.clear();
        mDataset.addAll(viewModels);
        notifyDataSetChanged();
    }

    @Override
    public LikesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        View view = null;
        // Devices on API 19 or lower get the small layout. Both layouts must hold the ids that
        // MyViewHolder looks up, or binding fails on a null view.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.small_card_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_item_grid, parent, false);
        }

        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Positions at or past the end, including any position on an empty list, leave the card
        // unbound.
        if (mDataset.size() > position && mDataset.size() != 0) {
            People person = null;
            try {
                person = mDataset.get(position);
                if(person == null) {
                    throw new Exception("Out of boundaries");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            String onl = person.getOnline();
            final String recipient_name = person.getFirst_name();
            final String imageUrl = person.getPicture();
            final Boolean isMale = person.getGender();
            DateTime date = DateTime.now();
            // Both cut-offs are in epoch seconds, to match the stored online value. With now at
            // 1,000,000 s, dateMinutesBack is 998,200 and dateMinutes is 956,800. Then 999,000
            // shows online_1, 970,000 shows not_online_1, and 900,000 hides the dot.
            Long dateMinutesBack = date.minusMinutes(30).getMillis()/1000;
            Long dateMinutes = date.minusMinutes(720).getMillis()/1000;

            try {
                // A null or non-numeric value is caught below, leaving the dot as the recycled
                // card last had it.
                Long online = Long.parseLong(onl);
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
            String birth = person.getUser_birthday();
            // this birthday value shows the name without an age
            if (!birth.equals("791685555")) {
                try {
                    // The birthday is epoch seconds. It is turned into a calendar date in the
                    // device's default time zone, and yearsBetween counts only whole years. If
                    // today is one day before the 25th birthday, the age is 24. On the birthday
                    // itself it is 25.
                    Long birth_int = Long.parseLong(birth);
                    Date time = new Date(birth_int * 1000L);
                    SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                    String year = formatYear.format(time);
                    SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                    String month = formatMonth.format(time);
                    SimpleDateFormat formatDay = new SimpleDateFormat("dd");
                    String day = formatDay.format(time);
                    LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
                    LocalDate now = new LocalDate();
                    Years age = Years.yearsBetween(dt, now);
                    holder.mTextView.setText(recipient_name + ", " + age.getYears());
                } catch (Exception e) {
                    // On a parse failure the name is shown without an age.
                    e.printStackTrace();
                    holder.mTextView.setText(recipient_name);
                }
            } else {
                holder.mTextView.setText(recipient_name);
            }

            // Runs on every bind, and only onDetachedFromRecyclerView disconnects.
            socket.connect();

            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = mContext;
                    // The position is read at click time because items can move after binding.
                    // NO_POSITION means the holder no longer has a position in the adapter.
                    Integer pos = holder.getAdapterPosition();
                    // Guards against a click that arrives after the list shrank or after the
                    // holder was removed.
                    if (mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {
                        People people = mDataset.get(pos);
                        Intent intent = new Intent(context, DetailActivity1.class);
                        // DetailActivity1 must read these exact key strings. Each value is passed
                        // as the People getter returns it.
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

                        // The activity is started before the JSON below is built, so a failure
                        // there cannot stop it.
                        context.startActivity(intent);
                        Date date = new Date();
                        long currentTime = date.getTime();
                        Me user = new Me(mContext);
                        // Reads back the name just put into the Intent, which is
                        // people.getFirst_name().
                        recipientname = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.name");
                        String my_name = user.loadMe().getFirst_name();
                        String my_id = user.loadMe().get_id();
                        // The payload pairs the logged-in user from Me with the clicked person, by
                        // id and by first name.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("user", my_id);
                            json.put("recipient", people.get_id());
                            json.put("username", my_name);
                            json.put("recipientname", recipientname);
                            // Epoch milliseconds from Date.getTime(), unlike the second-based
                            // online and birthday values.
                            json.put("time", currentTime);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            });

            // A recycled card drops the previous person's photo and any load still on its way.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
            // imageUrl must not be null. With an empty URL, a null isMale shows no placeholder.
            if (!imageUrl.equals("")) {
                // Picasso fetches the photo, crops it to a circle with CircleTransform and sets it
                // when the load finishes.
                Picasso.with(mContext).load(imageUrl).transform(new CircleTransform()).into(holder.mImageView);
            } else if (Boolean.TRUE.equals(isMale)) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_male);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                // With circular off and no corner radius set, the placeholder is drawn without
                // cropping.
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            } else if (Boolean.FALSE.equals(isMale)) {
                Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.placeholder_female);
                RoundedBitmapDrawable drw = RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                drw.setCircular(false);
                holder.mImageView.setImageDrawable(drw);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so RecyclerView asks for no binds.
        return mDataset != null ? mDataset.size() : 0;
    }

    /**
     * The list lets go of this adapter when its screen goes, and with it the socket that binding
     * connected.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Matches the connect calls made in onBindViewHolder. socket must not be null here.
        socket.disconnect();
    }

    /**
     * Any exception from Toast is printed and swallowed, so a failed toast cannot end the caller.
     */
    private void makeToast (String s) {
        try {
            Toast.makeText(mContext, s,
                    Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the card views once per inflated layout, so binds reuse them. mNotification2 and
     * mText are not assigned here and stay null.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public ImageView mImageView;
        public ImageView mNotification;
        public ImageView mNotification2;
        public TextView mTextView;
        public TextView mText;
        public MyViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.card_view);
            mTextView = (TextView) v.findViewById(R.id.tv_text);
            mImageView = (ImageView) v.findViewById(R.id.iv_image);
            // The dot view's visibility carries over between binds, so each bind has to set it
            // again.
            mNotification = (ImageView) v.findViewById(R.id.notification);
        }
    }
}

/*
 * Fills the same card grid as LikesAdapter but hides who each person is: the photo is blurred
 * before its circle crop, the name text is hidden once the birthday parses, and the online dot is
 * hidden once the last-online value parses. The caller's list is kept and can be replaced through
 * updateData. One Socket.IO socket is created with the adapter, connected on every bind and
 * disconnected when the adapter leaves its RecyclerView. Clicking a card does nothing.
 */
package com.seldanix.dating.app.matcher.fragments;

import android.content.Context;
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
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.Years;

// CARD VIEW ADAPTER (DATA FOR EVERY CARD IS SET HERE)

public class LikesAdapterBlur extends RecyclerView.Adapter<LikesAdapterBlur.MyViewHolder> {
    /**
     * The caller's own list, not a copy, so updateData and the caller both change the same object.
     */
    private ArrayList<People> mDataset;
    private String recipientname;
    private Socket socket;

    public Context mContext;

    /**
     * JodaTimeAndroid.init must run before binding, since binding calls DateTime.now and
     * LocalDate. If the URI cannot be parsed, the error is only logged and socket stays null.
     */
    public LikesAdapterBlur(ArrayList<People> myDataset, Context context) {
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
     * viewModels must not be mDataset itself, because clear() would empty it before addAll copies
     * anything back.
     */
    public void updateData(ArrayList<People> viewModels) {
        mDataset.clear();
        mDataset.addAll(viewModels);
        notifyDataSetChanged();
    }

    @Override
    public LikesAdapterBlur.MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                            int viewType) {
        View view = null;
        // Uses the same layout split as LikesAdapter: the small card on API 19 or lower. Both
        // layouts need the ids that MyViewHolder looks up.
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
    public void onBindViewHolder(MyViewHolder holder, final int position) {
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
            final String imageUrl = person.getPicture();
            final Boolean isMale = person.getGender();
            DateTime date = DateTime.now();
            // The cut-offs are in epoch seconds: 30 minutes and 12 hours before now, as in
            // LikesAdapter.
            Long dateMinutesBack = date.minusMinutes(30).getMillis()/1000;
            Long dateMinutes = date.minusMinutes(720).getMillis()/1000;

            try {
                // If this parse throws, the hide below is skipped and the dot keeps its earlier
                // state.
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
                // the online indicator stays hidden on blurred cards
                holder.mNotification.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String user_birthday = person.getUser_birthday();
            // The name text is set and then hidden only when the birthday parses as a number.
            // Otherwise neither step runs and the TextView keeps what it had.
            try {
                Long birth = Long.parseLong(user_birthday);
                // Epoch seconds are turned into a calendar date in the device's default time zone.
                Date time = new Date(birth * 1000L);
                SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
                String year = formatYear.format(time);
                SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
                String month = formatMonth.format(time);
                SimpleDateFormat formatDay = new SimpleDateFormat("dd");
                String day = formatDay.format(time);
                LocalDate dt = new LocalDate(Integer.parseInt(year),Integer.parseInt(month),Integer.parseInt(day));
                LocalDate now = new LocalDate();
                Years.yearsBetween(dt, now);
                holder.mTextView.setText(person.getFirst_name());
                holder.mTextView.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Runs on every bind, and only onDetachedFromRecyclerView disconnects.
            socket.connect();

            // An empty listener still makes the card clickable, but a tap starts nothing.
            holder.mCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }

            });

            // A recycled card drops the previous person's photo and any load still on its way.
            Picasso.with(mContext).cancelRequest(holder.mImageView);
            holder.mImageView.setImageDrawable(null);
            if (!imageUrl.equals("")) {
                // The photo is blurred first (radius 20, sampling 3), then circle-cropped, so the
                // crop is applied to the blurred image.
                Picasso.with(mContext).load(imageUrl).transform(new BlurTransformation(mContext, 20, 3)).transform(new CircleTransform()).into(holder.mImageView);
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
     * Any exception from Toast is printed and swallowed.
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
     * Looks up the card views once per inflated layout. mNotification2 and mText are not assigned
     * and stay null.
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
            mNotification = (ImageView) v.findViewById(R.id.notification);
        }
    }
}

/*
 * Turns a list of People into chat-list cards in a RecyclerView. Each card shows the name, the
 * last message, an online-status icon worked out from a timestamp in epoch seconds, an unread
 * marker, and either a circular photo or a gender placeholder. The static ChatFragmentTest.bold
 * and boldMessage fields can override one row's message text. Tapping a card clears those fields
 * and starts ChatActivity with that person's profile fields as extras. JodaTimeAndroid is set up
 * in the constructor, before any bind calls DateTime.now().
 */
package com.seldanix.dating.app.matcher.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.activities.ChatActivity;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;

public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyViewHolder> {
    /**
     * The caller's list is stored by reference, not copied; getItemCount reports zero rows when it
     * is null.
     */
    private ArrayList<People> mDataset;
    public Context mContext;

    /**
     * Looks up each child view once per inflated row so binds reuse them: mTextView takes the
     * name, mText the last message, mNotification the online icon and mNotification2 the unread
     * marker.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public TextView mTextView;
        public TextView mText;
        public ImageView mImageView;
        public ImageView mNotification;
        public ImageView mNotification2;
        public MyViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.card_view);
            mTextView =(TextView) v.findViewById(R.id.tv_text);
            mText = (TextView) v.findViewById(R.id.tv_blah);
            mImageView = (ImageView) v.findViewById(R.id.iv_image);
            mNotification = (ImageView)v.findViewById(R.id.notification);
            mNotification2 = (ImageView) v.findViewById(R.id.notification2);
        }
    }
    public ChatAdapter(ArrayList<People> myDataset, Context context) {
        mDataset = myDataset;
        mContext =  context;
        // Loads the time zone data that DateTime.now() in onBindViewHolder depends on, so it has
        // to run before the first bind.
        JodaTimeAndroid.init(context);
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // API 19 and lower get the smaller card layout; both layouts must define every id that
        // MyViewHolder looks up.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
            //small_card_item
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.small_card_item, parent, false);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);

        }

        MyViewHolder vh = new MyViewHolder(v);
        return vh;
    }
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // If the position is past the current list size, nothing is bound and the row keeps its
        // old content.
        if(mDataset.size() > position) {
            if (mDataset.size() != 0) {
                People u;
                try {
                    // A null entry is turned into an exception so the bind stops early; the row
                    // then keeps what it showed before it was recycled.
                    u = mDataset.get(position);
                    if(u == null){
                         throw  new  Exception ("Out of boundaries");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    return;
                }

                Boolean seen = u.getMessageSeen();
                Boolean isForMe = u.getMessageIsForMe();
                String onl =u.getOnline();
                final String id = u.get_id();
                String name = u.getFirst_name();
                String message = u.getMessage();
                String imageUrl = u.getPicture();
                Boolean isMale = u.getGender();
                // Both thresholds are epoch seconds, because online is compared in seconds: if now
                // is 1,000,000,000 s, dateMinutesBack is 999,998,200 (30 min) and dateMinutes is
                // 999,956,800 (12 h).
                DateTime date = DateTime.now();
                Long dateMinutesBack = date.minusMinutes(30).getMillis()/1000;
                Long dateMinutes = date.minusMinutes(720).getMillis()/1000;
                try {
                    // A non-numeric online string, or a null seen/isForMe that fails unboxing,
                    // jumps to the catch. That skips both the status icon and the unread styling,
                    // so those views keep their recycled state.
                    Long online =Long.parseLong(onl);

                    // Using the numbers above, 999,999,000 shows the online icon, 999,990,000
                    // shows the not-online icon, and anything older hides the view.
                    if(online > dateMinutesBack){

                        holder.mNotification.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(R.drawable.online_1).into(holder.mNotification);
                    } else if(online > dateMinutes){
                        holder.mNotification.setVisibility(View.VISIBLE);
                        Picasso.with(mContext).load(R.drawable.not_online_1).into(holder.mNotification);
                    }
                    else holder.mNotification.setVisibility(View.GONE);

                    // A row counts as unread only when the message is for me and not yet seen.
                    // Both branches load the same drawable; only the visibility and the bold
                    // typeface differ.
                    if(!seen&&isForMe){
                        holder.mText.setTypeface(null,Typeface.BOLD);
                        Picasso.with(mContext).load(R.drawable.not).into(holder.mNotification2);
                        holder.mNotification2.setVisibility(View.VISIBLE);
                    } else {
                        holder.mText.setTypeface(null,Typeface.NORMAL);
                        Picasso.with(mContext).load(R.drawable.not).into(holder.mNotification2);
                        holder.mNotification2.setVisibility(View.GONE);
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                // The text is set in both branches; an empty message gets the primary color and
                // any other gets grey.
                if(message.equals("")){
                    holder.mText.setText(message);
                    holder.mText.setTextColor(ContextCompat.getColor(mContext, R.color.colorPrimary));

                }else {
                    holder.mText.setText(message);
                    holder.mText.setTextColor(ContextCompat.getColor(mContext, R.color.grey_900));
                }

                // Runs after the unread styling, so the row whose id matches the static bold field
                // is always shown in bold with boldMessage, whatever it was before.
                if(ChatFragmentTest.bold.equals(id)){
                    holder.mText.setTypeface(null, Typeface.BOLD);
                    holder.mText.setText(ChatFragmentTest.boldMessage);
                }

                holder.mTextView.setText(name);

                // Each bind sets a fresh listener and replaces the previous one. The position is
                // read at click time, because the bound position can be stale after items move.
                holder.mCardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Context context = mContext;
                        holder.mText.setTypeface(null,Typeface.NORMAL);
                        // Clearing the shared fields stops the bold override for every row from
                        // its next bind onward.
                        ChatFragmentTest.bold = "";
                        ChatFragmentTest.boldMessage = "";
                        Integer pos = holder.getAdapterPosition();
                        // getAdapterPosition returns NO_POSITION (-1) for a row that is removed or
                        // waiting for layout, and such a click does nothing.
                        if(mDataset.size() > pos && pos != RecyclerView.NO_POSITION) {
                            People people = mDataset.get(pos);
                            Intent intent = new Intent(context, ChatActivity.class);
                            // Every extra key carries the ChatActivity class path as a prefix, so
                            // whatever reads them must use the exact same strings.
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.name", people.getFirst_name());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.picture", people.getPicture());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.picture1", people.getPicture1());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.picture2", people.getPicture2());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.picture3", people.getPicture3());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.picture4", people.getPicture4());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.birthday",people.getUser_birthday());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.about",people.getAbout());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.id",people.get_id());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.education",people.getEducation());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.work",people.getWork());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.hobbies",people.getHobbies());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.location",people.getLocation());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.androidID",people.getAndroidID());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.iosID",people.getIosID());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.online",people.getOnline());
                            // The callee extra is always the fixed value "chat" for launches from
                            // this list.
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.callee","chat");
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.gender",people.getGender());
                            intent.putExtra("com.seldanix.dating.app.matcher.ChatActivity.latitude",people.getlatitude());
                            context.startActivity(intent);
                        }
                    }
                });
                // a recycled row drops the previous partner's photo and any load still on its way
                Picasso.with(mContext).cancelRequest(holder.mImageView);
                holder.mImageView.setImageDrawable(null);
                // An empty URL falls back to a gender placeholder. A null gender matches neither
                // branch, so the image stays blank after the clear above.
                if (!imageUrl.equals("")) {
                    Picasso.with(mContext).load(imageUrl).transform(new CircleTransform()).into(holder.mImageView);


                } else if (Boolean.TRUE.equals(isMale)) {
                    // The placeholder is decoded from resources on every bind and made circular by
                    // RoundedBitmapDrawable.setCircular.
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.placeholder_male);
                    RoundedBitmapDrawable drw =
                            RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    drw.setCircular(true);
                    holder.mImageView.setImageDrawable(drw);
                } else if (Boolean.FALSE.equals(isMale)){
                    Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                            R.drawable.placeholder_female);
                    RoundedBitmapDrawable drw =
                            RoundedBitmapDrawableFactory.create(mContext.getResources(), icon);
                    drw.setCircular(true);
                    holder.mImageView.setImageDrawable(drw);
                }
            }
        }
    }
    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset != null ? mDataset.size() : 0;
    }
    /**
     * Shows a long toast with the adapter's context; any exception is caught and printed rather
     * than thrown.
     */
    private void makeToast(String message) {
        try {
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

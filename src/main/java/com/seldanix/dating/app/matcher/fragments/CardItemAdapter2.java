/*
 * Turns each People item into a display-only card from the item_card2 layout, reusing inflated
 * views through a tagged ViewHolder. getView shows the first name with an age computed from a
 * birthday in Unix seconds, the distance, three compatibility percentages and the work text. It
 * then loads the photo with Picasso, or falls back to a placeholder chosen by gender. No click
 * listeners, socket or requests are set up here.
 */
package com.seldanix.dating.app.matcher.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.internals.CardStackView;
import com.seldanix.dating.app.matcher.models.People;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.LocalDate;
import org.joda.time.Years;

public class CardItemAdapter2 extends ArrayAdapter<People> {

    /**
     * Read by getView as the Picasso context; cardStackView is only stored.
     */
    private Activity activity;
    private CardStackView cardStackView;

    public CardItemAdapter2(Activity activity, CardStackView cardStackView) {
        super(activity, 0);
        this.activity = activity;
        this.cardStackView = cardStackView;
    }

    /**
     * Refills a reused card or inflates a new one; a reused card keeps its old content in any view
     * that is not set below.
     */
    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        ViewHolder holder;
        if (contentView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentView = inflater.inflate(R.layout.item_card2, parent, false);
            holder = new ViewHolder(contentView);
            contentView.setTag(holder);
        } else {
            holder = (ViewHolder) contentView.getTag();
        }

        //here we get the people at position
        final People spot = getItem(position);

        // Unlike CardItemAdapter, there is no null or special-value check. A null or non-numeric
        // birthday throws inside the try below, and the name is then shown without an age.
        String Inbirthday = spot.getUser_birthday();

        // With a null gender, neither fallback path sets a placeholder, so the image stays
        // cleared.
        Boolean isMale = spot.getGender();

        try {
            // The seconds become a Date, whose year, month and day in the default time zone are
            // rebuilt as a LocalDate.
            Long birth = Long.parseLong(Inbirthday);
            //*1000 is to convert seconds to milliseconds
            Date time = new Date(birth * 1000);
            SimpleDateFormat formatYear = new SimpleDateFormat("yyyy");
            String year = formatYear.format(time);
            SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
            String month = formatMonth.format(time);
            SimpleDateFormat formatDay = new SimpleDateFormat("dd");
            String day = formatDay.format(time);
            LocalDate dt = new LocalDate(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day));
            LocalDate now = new LocalDate();
            // Whole years only: if this year's birthday has not come yet, the result is one less
            // than the difference of the year numbers.
            Years age = Years.yearsBetween(dt, now);
            holder.name.setText(spot.getFirst_name() + ", " + age.getYears());
        } catch (Exception e) {
            e.printStackTrace();
            holder.name.setText(spot.getFirst_name());
        }

        // The unit here is the fixed text km rather than the localized string that CardItemAdapter
        // uses.
        holder.distance.setText(spot.getDistance() + " km");

        holder.match.setText(getContext().getResources().getString(R.string.compatibility));
        // Each line reads as label, colon, value and a percent sign, with the label taken from
        // string resources.
        holder.number1.setText(getContext().getResources().getString(R.string.number1) + ": " + spot.getNumber1() + " %");
        holder.number2.setText(getContext().getResources().getString(R.string.number2) + ": " + spot.getNumber2() + " %");
        holder.number3.setText(getContext().getResources().getString(R.string.number3) + ": " + spot.getNumber3() + " %");


        holder.work.setText(spot.getWork());


        // A recycled card drops the previous person's photo and any load still on its way.
        Picasso.with(activity).cancelRequest(holder.image);
        // Without this reset, a reused card could briefly show the previous person's photo while
        // the new one loads.
        holder.image.setImageDrawable(null);
        // An empty picture string skips the network load and shows the gender placeholder at once.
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
                            // A failed load falls back to the same rounded placeholders as an
                            // empty picture.
                            if (isMale != null) {
                                if (isMale) {
                                    Log.d("Picasso", "Image load failed");
                                    // The resource is decoded to a bitmap and wrapped as a
                                    // RoundedBitmapDrawable before display.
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
     * Caches the views that getView fills, looked up once per inflated item_card2.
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
        public ImageView image;
        public ImageButton button;
        public ImageButton block;


        public ViewHolder(View view) {
            name = (TextView) view.findViewById(R.id.item_card_name);
            distance = (TextView) view.findViewById(R.id.item_card_distance);
            match = (TextView) view.findViewById(R.id.match);
            number1 = (TextView) view.findViewById(R.id.item_card_number1);
            number2 = (TextView) view.findViewById(R.id.item_card_number2);
            number3 = (TextView) view.findViewById(R.id.item_card_number3);
            work = (TextView) view.findViewById(R.id.item_card_work);
            image = (ImageView) view.findViewById(R.id.item_card_image);

        }
    }
}

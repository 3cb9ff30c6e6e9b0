/*
 * Shows a profile whose data arrives entirely as Intent string extras: up to five photos in a
 * slider, the name with an age worked out from a Unix-seconds birthday, optional about, work,
 * hobbies and education sections, a location, and three percentage labels. onCreate fills the
 * views at once and calls getDistance, which posts to a distance endpoint on a background
 * AsyncTask. setDist then writes the returned distance and percentages back on the UI thread. The
 * back button emits a visit event over Socket.IO before finishing, and the block button sends a
 * BlockRequest and flips the shared isBLocked flag and its label.
 */
package com.seldanix.dating.app.matcher.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Transformers.BaseTransformer;
import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.requests.BlockRequest;
import com.seldanix.dating.app.matcher.utils.Me;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity1 extends AppCompatActivity {

    private SliderLayout mDemoSlider;
    private TextView distance;
    /**
     * Created by the instance initializer when the activity is constructed, and replaced by a
     * fresh socket on every back-button tap.
     */
    private Socket socket;
    /**
     * myId, username, userid and recipientname are filled only when the back button is tapped. id
     * holds the viewed user's id from the Intent and is used by getDistance and the block button.
     */
    private String myId, userid, username, recipientname, id;
    private  TextView number1Lbl, number2Lbl, number3Lbl;
    /**
     * Tracks the block state only in memory. It starts from the stored block list and after that
     * is only toggled by taps.
     */
    private Boolean isBLocked;

    {
        // Runs before onCreate. A malformed URI is only logged, so socket stays null until the
        // back button assigns it again.
        try {
            socket = IO.socket("https://backend.example/");
        } catch (URISyntaxException e) {
            Log.d("myTag", e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_1);

        Intent intent = getIntent();
        // Every field is read as a String extra. The birthday and latitude are parsed or compared
        // as text further down.
        String Inname = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.name");
        String Inpicture = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture");
        String Inpicture1 = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture1");
        String Inpicture2 = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture2");
        String Inpicture3 = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture3");
        String Inpicture4 = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.picture4");
        String Inabout = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.about");
        String Inwork = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.work");
        String Inhobbies = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.hobbies");
        String Inlatitude = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.latitude");
        String Ineducation = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.education");
        id = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.id");
        String Inbirthday = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.birthday");

        mDemoSlider = (SliderLayout) findViewById(R.id.slider);

        // Slide 0 is always added, either the remote photo with CenterCrop or the male placeholder
        // drawable with Fit. This means the slider never starts empty. The "extra" bundle entry
        // carries the slide's position, "0" to "4".
        if(!Inpicture.equals("")) {
            DefaultSliderView tw = new DefaultSliderView(this);
            tw.image(Inpicture).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            tw.bundle(new Bundle());
            tw.getBundle().putString("extra", "0");
            mDemoSlider.addSlider(tw);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        } else {
            DefaultSliderView tw = new DefaultSliderView(this);
            tw.image(R.drawable.placeholder_male).setScaleType(BaseSliderView.ScaleType.Fit);
            tw.bundle(new Bundle());
            tw.getBundle().putString("extra", "0");
            mDemoSlider.addSlider(tw);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }
        // Slides 1 to 4 are added only when their URL is non-empty, so the slider ends with one to
        // five slides in a fixed order.
        if(!Inpicture1.equals("")) {
            DefaultSliderView tw1 = new DefaultSliderView(this);
            tw1.image(Inpicture1).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            tw1.bundle(new Bundle());
            tw1.getBundle().putString("extra", "1");
            mDemoSlider.addSlider(tw1);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }

        if(!Inpicture2.equals("")) {
            DefaultSliderView tw2 = new DefaultSliderView(this);
            tw2.image(Inpicture2).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            tw2.bundle(new Bundle());
            tw2.getBundle().putString("extra", "2");
            mDemoSlider.addSlider(tw2);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }

        if(!Inpicture3.equals("")) {
            DefaultSliderView tw3 = new DefaultSliderView(this);
            tw3.image(Inpicture3).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            tw3.bundle(new Bundle());
            tw3.getBundle().putString("extra", "3");
            mDemoSlider.addSlider(tw3);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }

        if(!Inpicture4.equals("")) {
            DefaultSliderView tw4 = new DefaultSliderView(this);
            tw4.image(Inpicture4).setScaleType(BaseSliderView.ScaleType.CenterCrop);
            tw4.bundle(new Bundle());
            tw4.getBundle().putString("extra", "4");
            mDemoSlider.addSlider(tw4);
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        }

        // The indicators are set only after all slides exist. Auto-cycling is stopped, so pages
        // change only when the user swipes.
        mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator));
        mDemoSlider.stopAutoCycle();

        // only one picture: use the second indicator and disable the page transition
        if(Inpicture1.equals("") && Inpicture2.equals("") && Inpicture3.equals("") && Inpicture4.equals("")) {
            mDemoSlider.stopAutoCycle();
            mDemoSlider.setCustomIndicator((PagerIndicator) findViewById(R.id.custom_indicator2));
            mDemoSlider.setPagerTransformer(false, new BaseTransformer() {
                @Override
                protected void onTransform(View view, float v) {
                }
            });
        }

        // Called before the distance and number labels below are looked up. This still works
        // because setDist posts through runOnUiThread. The posted Runnable cannot run on the main
        // thread until onCreate has returned, and by then every label field is assigned.
        getDistance(id);

        distance = (TextView) findViewById(R.id.distance);
        number1Lbl = (TextView) findViewById(R.id.number1);
        number2Lbl = (TextView) findViewById(R.id.number2);
        number3Lbl = (TextView) findViewById(R.id.number3);
        TextView name = (TextView) findViewById(R.id.name);
        TextView about = (TextView) findViewById(R.id.about);
        TextView work = (TextView) findViewById(R.id.work);
        TextView education = (TextView) findViewById(R.id.education);
        TextView hobbies = (TextView) findViewById(R.id.hobbies);
        TextView location = (TextView) findViewById(R.id.location);

        Me me = new Me(getApplicationContext());

        // Paid status counts when this stored string is exactly "true", or when the stored Android
        // pay time, compared in Unix seconds, is still in the future.
        String paidPreference = HomeActivity.getDefaults("monthly_paid", getApplicationContext());

        long unixTime = System.currentTimeMillis() / 1000L;
        // The birthday is Unix seconds as text. A missing or non-numeric value throws here, and
        // onCreate does not catch it.
        Long birth = Long.parseLong(Inbirthday);

        // the numbers are shown to paying users only, and not for the birthday value 791685555
        if((paidPreference != null && paidPreference.equals("true") || me.loadMe().getPaytimeAndroid() > unixTime) && birth != 791685555) {
            number1Lbl.setVisibility(View.VISIBLE);
            number2Lbl.setVisibility(View.VISIBLE);
            number3Lbl.setVisibility(View.VISIBLE);
        } else {
            number1Lbl.setVisibility(View.GONE);
            number2Lbl.setVisibility(View.GONE);
            number3Lbl.setVisibility(View.GONE);
        }

        LinearLayout about_layout = (LinearLayout) findViewById(R.id.about_layout);
        TextView about_icon = (TextView) findViewById(R.id.about_icon);
        TextView about_header = (TextView) findViewById(R.id.about_header);
        // Each optional section hides its container, icon and header when its text is empty. The
        // text is still assigned further down either way.
        if (Inabout.equals("")) {
            about_layout.setVisibility(View.GONE);
            about_icon.setVisibility(View.GONE);
            about_header.setVisibility(View.GONE);
        }
        LinearLayout profession_layout = (LinearLayout) findViewById(R.id.profession_layout);
        TextView profession_icon = (TextView) findViewById(R.id.profession_icon);
        TextView profession_header = (TextView) findViewById(R.id.profession_header);
        if (Inwork.equals("")) {
            profession_layout.setVisibility(View.GONE);
            profession_icon.setVisibility(View.GONE);
            profession_header.setVisibility(View.GONE);
        }
        LinearLayout interest_layout = (LinearLayout) findViewById(R.id.interest_layout);
        TextView interest_icon = (TextView) findViewById(R.id.interest_icon);
        TextView interest_header = (TextView) findViewById(R.id.interest_header);
        if (Inhobbies.equals("")) {
            interest_layout.setVisibility(View.GONE);
            interest_icon.setVisibility(View.GONE);
            interest_header.setVisibility(View.GONE);
        }
        LinearLayout school_layout = (LinearLayout) findViewById(R.id.school_layout);
        TextView school_icon = (TextView) findViewById(R.id.school_icon);
        TextView school_header = (TextView) findViewById(R.id.school_header);
        if (Ineducation.equals("")) {
            school_layout.setVisibility(View.GONE);
            school_icon.setVisibility(View.GONE);
            school_header.setVisibility(View.GONE);
        }

        about.setText(Inabout);
        work.setText(Inwork);
        education.setText(Ineducation);
        hobbies.setText(Inhobbies);
        String Inlocation = intent.getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.location");
        String myLocation = me.loadMe().getLocation();

        // The location and the distance label are both hidden if the target's latitude string is
        // "50", or if either the target's or the viewer's location is empty or still "Loading...".
        // setDist still writes text into the hidden distance label.
        if (Inlatitude.equals("50") || Inlocation.equals("") || Inlocation.equals("Loading...") || myLocation.equals("") ||  myLocation.equals("Loading...")) {
            location.setText("");
            location.setVisibility(View.GONE);
            distance.setVisibility(View.GONE);
        } else {
            // The R.string.around suffix is appended after a space, for example "Paris " followed
            // by that string.
            location.setText(Inlocation + " " + getResources().getString(R.string.around));
            distance.setVisibility(View.VISIBLE);
        }
        name.setText(Inname);

        // The age is computed only for birthdays other than the excluded value. Seconds become
        // milliseconds, and year, month and day are formatted in the device's default time zone.
        // They are then rebuilt as a Joda LocalDate, and yearsBetween counts only whole years. For
        // example, someone whose birthday falls tomorrow shows one year less than the difference
        // between the calendar years.
        if(birth != 791685555) {
            try {
                Date time = new Date(birth * 1000);

                SimpleDateFormat sdfy = new SimpleDateFormat("yyyy");
                String birthYear = sdfy.format(time);
                SimpleDateFormat sdfm = new SimpleDateFormat("MM");
                String birthMonth = sdfm.format(time);
                SimpleDateFormat sdfd = new SimpleDateFormat("dd");
                String birthDay = sdfd.format(time);

                LocalDate dt = new LocalDate(Integer.parseInt(birthYear), Integer.parseInt(birthMonth), Integer.parseInt(birthDay));
                LocalDate now = new LocalDate();

                Years age = Years.yearsBetween(dt, now);

                // This gives a result such as "Anna, 27". If anything above throws, the plain name
                // already set earlier stays.
                name.setText(Inname + ", " + age.getYears());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            name.setText(Inname);
        }

        Button btn_back = (Button) findViewById(R.id.saveBtn_detail);

        // The listener connects a new socket and emits the visit event. It then finishes without
        // waiting for any delivery or acknowledgement.
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    socket = IO.socket("https://backend.example/");
                } catch (URISyntaxException e) {
                    Log.d("myTag", e.getMessage());
                }
                socket.connect();
                Date date = new Date();
                // The visit time is sent as epoch milliseconds, not the Unix seconds used for
                // birthdays and pay time.
                long oldTime = date.getTime();
                Me me = new Me(DetailActivity1.this);
                myId = me.loadMe().get_id();
                username = me.loadMe().getFirst_name();
                userid = getIntent().getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.id");
                recipientname = getIntent().getStringExtra("com.seldanix.dating.app.matcher.DetailActivity1.name");
                JSONObject json = new JSONObject();
                // The ids and names come from the stored profile (Me) for the viewer and from the
                // Intent for the viewed user. If a put fails, a toast is shown, but the event is
                // still emitted with whatever fields were already added.
                try {
                    json
                            .put("user", myId)
                            .put("recipient", userid)
                            .put("username", username)
                            .put("recipientname", recipientname)
                            .put("time", oldTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                    makeToast("something went wrong");
                }
                socket.emit("client-visit:message", json);
                finish();
            }
        });

        Boolean isBlock = false;
        List<String> blockList = me.loadMe().getBlock();

        // The viewed user counts as blocked if its id appears anywhere in the viewer's stored
        // block list. The loop does not stop early, so duplicate entries change nothing.
        for (int p = 0; p < blockList.size(); p++) {
            if (blockList.get(p).equals(id)) {
                isBlock = true;
            }
        }

        isBLocked = isBlock;
        final String blockTitle = getResources().getString(R.string.block);
        final String unblockTitle = getResources().getString(R.string.unblock);
        final Button btnblock = (Button) findViewById(R.id.block);
        // The button reads "unblock" when the user is already blocked and "block" otherwise.
        btnblock.setText(isBLocked ? unblockTitle : blockTitle);

        // Each tap sends one BlockRequest for the same viewer and target pair. It then inverts
        // isBLocked and relabels the button, and nothing here reads the request's result.
        btnblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Me me = new Me(DetailActivity1.this);
                String myId = me.loadMe().get_id();
                BlockRequest blockRequest = new BlockRequest(DetailActivity1.this, myId, id);
                blockRequest.makeRequest();
                Button btn = (Button) findViewById(R.id.block);
                isBLocked = !isBLocked;
                btn.setText(isBLocked ? unblockTitle : blockTitle);
            }
        });
    }

    /**
     * Runs the HTTP call on an AsyncTask background thread, so the blocking execute() stays off
     * the UI thread. The viewer's _id and the target's id go in the JSON body, the target id also
     * goes in the query string, and the stored token is sent as the Authorization header.
     */
    public void getDistance (final String id) {
        AsyncTask<String, Void, Void> task = new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                OkHttpClient client = new OkHttpClient();
                JSONObject jsonBody = new JSONObject();
                try {
                    jsonBody.put("_id", new Me(DetailActivity1.this).loadId());
                    jsonBody.put("target", id);
                } catch ( JSONException e) {
                    e.printStackTrace();
                }
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                RequestBody body = RequestBody.create(JSON, jsonBody.toString());
                Request request = new Request.Builder()
                        .addHeader("Authorization", new Me(DetailActivity1.this).loadToken())
                        .post(body)
                        .url("https://backend.example/api/user/distance?_id=" + id)
                        .build();
                // A network failure, a non-JSON body, or a missing distance, number1, number2 or
                // number3 key all land in the catch. In every such case setDist is not called and
                // the labels keep their layout text.
                try {
                    Response response = client.newCall(request).execute();
                    JSONObject obj = new JSONObject(response.body().string());
                    Integer distanceValue = obj.getInt("distance");
                    Integer number1Value = obj.getInt("number1");
                    Integer number2Value = obj.getInt("number2");
                    Integer number3Value = obj.getInt("number3");
                    // Integer division turns the returned distance into whole kilometres,
                    // truncating. For example, 2499 becomes 2 and 999 becomes 0.
                    setDist(distanceValue / 1000, number1Value, number2Value, number3Value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };

        task.execute();
    }

    /**
     * The toast is posted through runOnUiThread, so this can be called from any thread.
     */
    private void makeToast (final String s) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(DetailActivity1.this, s, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * s is whole kilometres, and the three numbers are shown as percentages, for example "<number1
     * label>: 42 %". The view updates run on the UI thread because this is called from the
     * background task.
     */
    private void setDist (final int s, final int number1, final int number2, final int number3) {
        runOnUiThread(new Runnable() {
            public void run() {
                distance.setText(s + " " + getResources().getString(R.string.km_detail));
                number1Lbl.setText(getResources().getString(R.string.number1) + ": " + number1 + " %");
                number2Lbl.setText(getResources().getString(R.string.number2) + ": " + number2 + " %");
                number3Lbl.setText(getResources().getString(R.string.number3) + ": " + number3 + " %");
            }
        });
    }

}

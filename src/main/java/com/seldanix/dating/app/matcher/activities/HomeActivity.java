/*
 * Runs the main screens in one container view. Each button leads to a show method that builds a
 * view around an empty adapter, puts it in the container, and fills the adapter when loadList
 * calls back. The chats button puts ChatFragmentTest in the container as a fragment instead. show
 * and release keep one screen at a time: the earlier fragment is removed, the earlier list's
 * adapter is detached and the old view is replaced. The static helpers loadList and getDefaults
 * are also used by ChatActivity, ChatFragmentTest and showLikes.
 */
package com.seldanix.dating.app.matcher.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.seldanix.dating.app.matcher.R;
import com.seldanix.dating.app.matcher.fragments.CardItemAdapter;
import com.seldanix.dating.app.matcher.fragments.CardItemAdapter2;
import com.seldanix.dating.app.matcher.fragments.ChatFragmentTest;
import com.seldanix.dating.app.matcher.fragments.LikesAdapter;
import com.seldanix.dating.app.matcher.fragments.LikesAdapterBlur;
import com.seldanix.dating.app.matcher.fragments.MatchAdapter;
import com.seldanix.dating.app.matcher.fragments.PeopleAdapter;
import com.seldanix.dating.app.matcher.internals.CardStackView;
import com.seldanix.dating.app.matcher.models.Matches;
import com.seldanix.dating.app.matcher.models.People;
import com.seldanix.dating.app.matcher.utils.Me;

import java.util.ArrayList;
import java.util.Arrays;

import net.danlew.android.joda.JodaTimeAndroid;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The signed-in user's home: a row of buttons puts each screen (cards, my card, people, likes,
 * matches, chats) into one container. It opens on the cards screen.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Takes a list that loadList fetched, on the main thread.
     */
    public interface ListLoaded<T> {
        /**
         * Called from onPostExecute, so implementations may touch views directly.
         */
        void loaded(ArrayList<T> list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // the cards' ages need Joda's time zone data before any list adapter loads it
        JodaTimeAndroid.init(this);
        // All six buttons share this activity as their listener, and onClick tells them apart by
        // id.
        for (int id : new int[] {R.id.cards, R.id.my_card, R.id.people, R.id.likes, R.id.matches, R.id.chats}) {
            findViewById(id).setOnClickListener(this);
        }
        // The first screen is built at once, so the container is never empty after onCreate.
        showCards();
    }

    @Override
    public void onClick(View v) {
        // R.id.chats has no case of its own and reaches default, as would any other id routed
        // here.
        switch (v.getId()) {
            case R.id.cards:
                showCards();
                break;
            case R.id.my_card:
                showMyCard();
                break;
            case R.id.people:
                showPeople();
                break;
            case R.id.likes:
                showLikes();
                break;
            case R.id.matches:
                showMatches();
                break;
            default:
                // release runs before removeAllViews because it reads the container's first child;
                // removeAllViews then clears a plain view, which replace would leave in place
                // since it only swaps fragments.
                release();
                ((ViewGroup) findViewById(R.id.container)).removeAllViews();
                // commitNow puts the fragment's view in the container before onClick returns.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, new ChatFragmentTest()).commitNow();
        }
    }

    @Override
    protected void onDestroy() {
        // release comes before super.onDestroy so the shown list's adapter is detached while the
        // views still exist.
        release();
        super.onDestroy();
    }

    /**
     * The default shared preferences' value for key, null when unset.
     */
    public static String getDefaults(String key, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    /**
     * Fetches a list from the backend's path off the main thread and hands it to done on the main
     * thread; a failed call hands on an empty list.
     */
    public static <T> void loadList(final Context context, final String path, final Class<T[]> type,
                                    final ListLoaded<T> done) {
        // doInBackground runs on a worker thread and onPostExecute on the main thread, which is
        // why done may update views.
        AsyncTask<Void, Void, ArrayList<T>> task = new AsyncTask<Void, Void, ArrayList<T>>() {
            @Override
            protected ArrayList<T> doInBackground(Void... voids) {
                // path is appended as is, so it may carry a query, as in "messages?_id=k" from
                // ChatActivity.
                Request request = new Request.Builder()
                        .addHeader("Authorization", new Me(context).loadToken())
                        .url("https://backend.example/api/user/" + path)
                        .build();
                try {
                    Response response = new OkHttpClient().newCall(request).execute();
                    // The HTTP status is not checked; Gson reads the body as the array type, and
                    // the result is wrapped in an ArrayList that callers may change.
                    return new ArrayList<>(Arrays.asList(new Gson().fromJson(response.body().string(), type)));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as no network or a body that is not such an array, gives
                    // an empty list, so done is still called.
                    return new ArrayList<>();
                }
            }

            @Override
            protected void onPostExecute(ArrayList<T> list) {
                done.loaded(list);
            }
        };
        task.execute();
    }

    private void showCards() {
        CardStackView cardStackView = new CardStackView(this);
        final CardItemAdapter adapter = new CardItemAdapter(this, cardStackView);
        cardStackView.setAdapter(adapter);
        show(cardStackView);
        loadList(this, "cards", People[].class, new ListLoaded<People>() {
            @Override
            public void loaded(ArrayList<People> list) {
                // The adapter starts empty, so the stack is blank until this addAll reaches the
                // stack's data-change observer and redraws it.
                adapter.addAll(list);
            }
        });
    }

    private void showMyCard() {
        CardStackView cardStackView = new CardStackView(this);
        CardItemAdapter2 adapter = new CardItemAdapter2(this, cardStackView);
        cardStackView.setAdapter(adapter);
        // Shows only the stored record and makes no network call.
        adapter.add(new Me(this).loadMe());
        show(cardStackView);
    }

    private void showPeople() {
        // The same list object is given to the adapter, so adding to it and notifying shows the
        // new rows.
        final ArrayList<People> people = new ArrayList<>();
        final PeopleAdapter adapter = new PeopleAdapter(people, this);
        show(list(new GridLayoutManager(this, 2), adapter));
        loadList(this, "people", People[].class, new ListLoaded<People>() {
            @Override
            public void loaded(ArrayList<People> list) {
                people.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * A paying user (by the same rule as DetailActivity1) sees who liked them; others see blurred
     * cards.
     */
    private void showLikes() {
        String paidPreference = getDefaults("monthly_paid", this);
        long unixTime = System.currentTimeMillis() / 1000L;
        // && binds tighter than ||. paytimeAndroid is compared to now in seconds and is 0 when the
        // record lacks it, so only the preference can make such a user paying.
        boolean paying = paidPreference != null && paidPreference.equals("true")
                || new Me(this).loadMe().getPaytimeAndroid() > unixTime;
        // Exactly one of the two adapters is non-null, and the callback picks by that.
        final LikesAdapter likesAdapter = paying ? new LikesAdapter(new ArrayList<People>(), this) : null;
        final LikesAdapterBlur likesAdapterBlur = paying ? null : new LikesAdapterBlur(new ArrayList<People>(), this);
        show(list(new GridLayoutManager(this, 2), paying ? likesAdapter : likesAdapterBlur));
        loadList(this, "likes", People[].class, new ListLoaded<People>() {
            @Override
            public void loaded(ArrayList<People> list) {
                if (likesAdapter != null) {
                    likesAdapter.updateData(list);
                } else {
                    likesAdapterBlur.updateData(list);
                }
            }
        });
    }

    private void showMatches() {
        final ArrayList<Matches> matches = new ArrayList<>();
        final MatchAdapter adapter = new MatchAdapter(matches, this);
        show(list(new LinearLayoutManager(this), adapter));
        loadList(this, "matches", Matches[].class, new ListLoaded<Matches>() {
            @Override
            public void loaded(ArrayList<Matches> list) {
                matches.addAll(list);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private RecyclerView list(RecyclerView.LayoutManager layoutManager, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /**
     * Puts screen in the container in place of the screen before, the chats fragment included.
     */
    private void show(View screen) {
        // Only the chats fragment is ever placed in the container; removing it with commitNow runs
        // its onDestroyView, which disconnects its socket.
        Fragment chats = getSupportFragmentManager().findFragmentById(R.id.container);
        if (chats != null) {
            getSupportFragmentManager().beginTransaction().remove(chats).commitNow();
        }
        // release must see the old child, so it runs before removeAllViews.
        release();
        ViewGroup container = findViewById(R.id.container);
        container.removeAllViews();
        container.addView(screen);
    }

    /**
     * Detaches the adapter of the list that shows, if one does, so that it disconnects its socket.
     */
    private void release() {
        // getChildAt returns null for an empty container, and null fails instanceof; card stacks
        // are not RecyclerViews, so they are left as they are.
        View screen = ((ViewGroup) findViewById(R.id.container)).getChildAt(0);
        if (screen instanceof RecyclerView) {
            ((RecyclerView) screen).setAdapter(null);
        }
    }
}

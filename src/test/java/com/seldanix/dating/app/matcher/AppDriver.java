package com.seldanix.dating.app.matcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seldanix.dating.app.matcher.activities.HomeActivity;
import com.seldanix.dating.app.matcher.utils.Me;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: talk to the stand-in, run the main looper until something shows, read what a
 * screen shows and what the stand-in logged.
 */
public final class AppDriver {
    private static final String LOG = "target/stub/stub.log";

    /** Kim has a birthday, no picture and is male; Lou has no birthday, picture or gender. */
    public static final String KIM = "{_id:k,first_name:Kim,gender:true,user_birthday:'800000000',"
            + "picture:'',message:Hello,online:'0'}";
    public static final String LOU = "{_id:l,first_name:Lou,user_birthday:'',picture:'',message:'',online:'0'}";

    private AppDriver() {
    }

    /** A list of people (or matches) as the backend's JSON gives them. */
    public static <T> ArrayList<T> people(Class<T> type, String... json) {
        ArrayList<T> people = new ArrayList<>();
        for (String person : json) {
            people.add(new Gson().fromJson(person, type));
        }
        return people;
    }

    /** A private field's value, as the code under test keeps it. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** One REST call to the stand-in: a GET when body is null, else a POST. */
    public static String call(String path, String token, String body) {
        Request.Builder request = new Request.Builder().url("https://backend.example/api/user/" + path);
        if (token != null) {
            request.addHeader("Authorization", token);
        }
        if (body != null) {
            request.post(RequestBody.create(MediaType.parse("application/json"), body));
        }
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            return response.body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in at the stand-in and returns the answer: token and user. */
    public static JSONObject login(String name) throws Exception {
        String email = name.toLowerCase();
        return new JSONObject(call("login", null,
                "{\"email\":\"" + email + "@example.com\",\"password\":\"" + email + "1234\"}"));
    }

    /** Signs in as a seeded user and keeps token and record in Me, as LoginActivity does. */
    public static void signIn(String name) throws Exception {
        JSONObject answer = login(name);
        Me me = new Me(RuntimeEnvironment.getApplication());
        me.saveToken(answer.getString("token"));
        me.saveMe(answer.getJSONObject("user").toString());
    }

    /** Signs in as a seeded user and opens HomeActivity, whose first screen is the cards. */
    public static HomeActivity home(String name) throws Exception {
        signIn(name);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** The screen that HomeActivity shows now. */
    public static View screen(HomeActivity home) {
        return ((ViewGroup) home.findViewById(R.id.container)).getChildAt(0);
    }

    /** Runs the main looper until condition holds; fails after 20 seconds. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Every text that the view and its children show, in layout order, hidden ones left out. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The activity that activity started, created as Android would. */
    public static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("did not start " + type.getSimpleName() + ": " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** How many lines the stand-in has logged. */
    public static int logLines() throws IOException {
        return Files.readAllLines(Paths.get(LOG)).size();
    }

    /** Waits for a line after the first from lines of the stand-in's log that holds all parts. */
    public static void waitForLog(final int from, final String... parts) throws InterruptedException {
        waitUntil(() -> {
            try {
                List<String> lines = Files.readAllLines(Paths.get(LOG));
                for (String line : lines.subList(from, lines.size())) {
                    boolean all = true;
                    for (String part : parts) {
                        all &= line.contains(part);
                    }
                    if (all) {
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** The age today of someone born on that day. */
    public static int age(int year, int month, int day) {
        return Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
    }
}

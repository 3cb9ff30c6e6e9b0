package com.seldanix.dating.app.matcher.requests;

import android.app.Activity;
import android.os.AsyncTask;

import com.seldanix.dating.app.matcher.utils.Me;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST of a JSON body to the backend, made off the main thread in the manner of
 * DetailActivity1.getDistance, with the saved token when there is one.
 */
public class PostRequest {
    protected Activity activity;
    private String path;
    private JSONObject jsonBody = new JSONObject();

    /**
     * keysAndValues: the body's keys, each followed by its value.
     */
    public PostRequest(Activity activity, String path, String... keysAndValues) {
        this.activity = activity;
        this.path = path;
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                jsonBody.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void makeRequest() {
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... voids) {
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                Request.Builder request = new Request.Builder()
                        .post(RequestBody.create(JSON, jsonBody.toString()))
                        .url("https://backend.example/api/user/" + path);
                String token = new Me(activity).loadToken();
                if (token != null) {
                    request.addHeader("Authorization", token);
                }
                try {
                    Response response = new OkHttpClient().newCall(request.build()).execute();
                    if (response.isSuccessful()) {
                        return new JSONObject(response.body().string());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(JSONObject answer) {
                onAnswer(answer);
            }
        };
        task.execute();
    }

    /**
     * Runs on the main thread with the backend's answer, or null when the call failed.
     */
    protected void onAnswer(JSONObject answer) {
    }
}
